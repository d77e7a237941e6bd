/*
 * Tests the combined channel-list and app update checks. It covers the report text, the admin
 * rename diff, downloading the offered APK and handing it to the installer, auto-apply, skipping a
 * release by its size, an unreachable listing and the daily and hourly schedule. Release files are
 * served under example/update/app, and requests to the listing path are counted. Most tests turn
 * dailyUpdate off, so only the explicit checks reach the server.
 */
package top.pelriria.xztv

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import top.pelriria.xztv.core.DailyUpdate
import top.pelriria.xztv.ui.PlayerActivity

class UpdateTest : AppTest() {
    private val list = "央视,#genre#\nA1,http://m.example/media/a.wav\nA2,http://m.example/media/a.wav\n"
    private val listing = "/api/v1/repos/example/update/contents/app"
    /**
     * A fixed seed gives the same 300,000 bytes on every run, so the downloaded file can be
     * compared byte for byte.
     */
    private val release = Random(7).nextBytes(300_000)

    private fun apk(name: String, bytes: ByteArray) = serve("example/update/app/$name", bytes)

    /**
     * There is an older release, a newer debug build and a newer release. Only the newer release,
     * which is also the largest file, is expected in the reports.
     */
    private fun serveReleases() {
        apk("xztv-V3.3-release.apk", ByteArray(1000))
        apk("xztv-V3.4-debug.apk", ByteArray(2000))
        apk("xztv-V3.4-release.apk", release)
    }

    /** Runs "检查更新" from the side panel and returns the report it shows. */
    private fun checkFromPanel(p: PlayerActivity): String {
        if (!p.sideOpen) press(p, KeyEvent.KEYCODE_MENU)
        if (texts(p).any { it.contains("\n软件：") }) idle(6500) // the last report goes first
        choose(p, "检查更新")
        // A report is recognised by the line that starts with 软件： after a newline.
        waitUntil("the report") { texts(p).any { it.contains("\n软件：") } }
        return texts(p).first { it.contains("\n软件：") }
    }

    /**
     * Returns null when no dialog was shown or when the latest one is not an AlertDialog.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun bothChecksReportTogether() {
        App.config.dailyUpdate = false
        serveReleases()
        val p = player(list)
        // The list is served again with A3 added after the player has started, so the check finds
        // a change and the count becomes 3.
        serve(sourcePath(top.pelriria.xztv.core.Role.NORMAL), list + "A3,http://m.example/media/a.wav\n")
        val report = checkFromPanel(p)
        assertTrue(report, report.startsWith("频道列表已更新；发现新版本：xztv-V3.4-release.apk"))
        assertTrue(report, report.contains("频道列表：已更新\n软件：发现新版本：xztv-V3.4-release.apk"))
        assertEquals(3, p.channelCount())
    }

    @Test
    fun theSourceOnlyAndAppOnlyChecksShowAdminsTheDiff() {
        App.config.dailyUpdate = false
        serveReleases()
        val distinct = "央视,#genre#\nA1,http://m.example/media/a.wav\nA2,http://m.example/media/a.wav?2\n"
        // Only A2's name changes and its URL stays the same, so the admin report ends with a
        // rename line and the NORMAL report does not.
        val renamed = distinct.replace("A2,", "A-2,")
        for (role in listOf(top.pelriria.xztv.core.Role.ADMIN, top.pelriria.xztv.core.Role.NORMAL)) {
            val p = player(distinct, role)
            serve(sourcePath(role), renamed)
            p.checkUpdateFromPanel()
            waitUntil("the source report") { texts(p).any { it.startsWith("发现更新") } }
            val report = texts(p).first { it.startsWith("发现更新") }
            assertEquals(report, role == top.pelriria.xztv.core.Role.ADMIN, report.endsWith("\n改名：A2→A-2"))
            // Closing the players and clearing the session lets the next role start from a fresh
            // login.
            closePlayers()
            App.auth.clearSession()
        }
        val p = player(list)
        p.checkAppUpdate()
        waitUntil("the app report") { texts(p).any { it.startsWith("发现新版本：xztv-V3.4-release.apk") } }
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun aBiggerReleaseBuildIsDownloadedAndHandedToTheInstaller() {
        App.config.dailyUpdate = false
        serveReleases()
        val p = player(list)
        checkFromPanel(p)
        val d = dialog()!!
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.startsWith("xztv-V3.4-release.apk"))
        // The positive button downloads the file. The install intent then points through the file
        // provider at updates/update.apk, and that file must equal the release bytes.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var intent: Intent? = null
        waitUntil("the install intent") { intent = startedActivity(p); intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content://top.pelriria.xztv.fileprovider/updates/update.apk", intent!!.data.toString())
        assertTrue(texts(p).contains("下载中 100%"))
        assertArrayEquals(release, File(p.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun autoApplyDownloadsWithoutAsking() {
        App.config.dailyUpdate = false
        App.config.autoApplyUpdate = true
        serveReleases()
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "检查更新")
        waitUntil("the install intent") { startedActivity(p) != null }
        // With auto-apply on, the install intent starts and no dialog is ever shown.
        assertNull(dialog())
    }

    @Test
    fun aSkippedSizeIsNotOfferedAgain() {
        App.config.dailyUpdate = false
        serveReleases()
        val p = player(list)
        checkFromPanel(p)
        // The negative button records the release size as skipped. A later check then reports no
        // update and shows no dialog.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(10)
        assertEquals(release.size.toLong(), App.config.skippedUpdateSize)
        ShadowDialog.reset()
        val report = checkFromPanel(p)
        assertTrue(report, report.startsWith("当前无更新"))
        assertNull(dialog())
    }

    @Test
    fun anUnreachableListingIsReportedBesideTheSource() {
        App.config.dailyUpdate = false
        // Port 0 takes a free port, and use closes the socket again, so nothing listens at that
        // address when the check runs.
        App.config.appUpdateUrl = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/api/v1/repos/x/y/contents/app"
        val p = player(list)
        val report = checkFromPanel(p)
        assertTrue(report, report.startsWith("软件检查失败（网络错误"))
        assertTrue(report, report.contains("频道列表：已是最新\n软件：检查失败（网络错误"))
    }

    @Test
    fun theDailyCheckRunsOncePerDayAndThenEveryAutoCheckInterval() {
        serveReleases()
        // Sets a one-hour interval for the checks after the daily one.
        App.config.autoCheckHours = 1
        val p = player(list)
        // The daily check runs at launch, records today's date and requests the listing once.
        waitUntil("the daily check's report") { texts(p).any { it.startsWith("直播源：") } }
        assertTrue(texts(p).any { it.contains("\n软件：发现新版本：xztv-V3.4-release.apk") })
        assertEquals(DailyUpdate.today(), DailyUpdate.lastDate(App.store))
        assertEquals(1, server.requests.count { it == listing })
        closePlayers()
        // A relaunch on the same day does not request the listing again. After an hour of idle
        // time, the interval check makes the second request.
        val again = relaunch()
        waitUntil("the list") { again.channelCount() > 0 }
        idle(1000)
        assertEquals(1, server.requests.count { it == listing })
        idle(3_600_000)
        waitUntil("the hourly check") { server.requests.count { it == listing } == 2 }
    }
}
