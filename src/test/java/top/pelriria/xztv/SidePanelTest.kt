/*
 * Tests the player side panel opened by MENU: its sections and width, what a pick in each section
 * changes, and that a drag scrolls without picking. It also checks that focus stays visible, and
 * covers the preferences view, cache clearing and an admin's source switch. Finally it covers the
 * very long OK press that opens settings and the account switch that returns to login. Picks are
 * made by row text through choose, and results are read from the panel view, the player and
 * App.config.
 */
package top.pelriria.xztv

import android.os.SystemClock
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.ui.MainActivity
import top.pelriria.xztv.ui.PlayerActivity
import top.pelriria.xztv.ui.PlayerSidePanel
import top.pelriria.xztv.ui.RemoteWizardActivity
import top.pelriria.xztv.ui.SettingsActivity
import top.pelriria.xztv.ui.SettingsPanelView

class SidePanelTest : AppTest() {
    /**
     * A1 has three lines, two labelled after the dollar sign and one without a label, so the panel
     * also lists a numbered line. Then come A2, and B1 in a second group.
     */
    private val list = "央视,#genre#\nA1,http://m.example/media/a.wav\$高清\nA1,http://m.example/media/a.wav\$标清\n" +
        "A1,http://m.example/media/a.wav\nA2,http://m.example/media/a.wav\n卫视,#genre#\nB1,http://m.example/media/a.wav\n"

    private fun view(p: PlayerActivity) = find<SettingsPanelView>(p)

    /** Fails unless the focused row's text is drawn inside the panel, where its highlight shows. */
    private fun assertFocusShown(p: PlayerActivity) {
        val v = view(p)
        // The focused label must match exactly one drawn text, and its y must lie strictly between
        // 0 and the panel height.
        val label = v.sections[v.focusedSection].items[v.focusedItem]
        val y = drawnTexts(v).single { it.text == label }.y
        assertTrue("$label drawn at $y of ${v.height}", y > 0 && y < v.height)
    }

    @Test
    fun menuOpensTheSidePanelAndBackClosesIt() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        assertTrue(p.sideOpen)
        val m = p.resources.displayMetrics
        // The width set on the view equals what panelWidthPx computes from the screen density and
        // width.
        assertEquals(PlayerSidePanel(p).panelWidthPx(m.density, m.widthPixels), view(p).layoutParams.width)
        assertEquals(listOf("线路选择", "画面比例", "播放解码", "超时换源", "常用", "源状态", "退出"), view(p).sections.map { it.title })
        // The source section shows a status with the channel count of the served list, which is 3.
        assertEquals("正常（共 3 个频道）", view(p).sections[PlayerSidePanel.SECTION_SOURCE].items.single())
        press(p, KeyEvent.KEYCODE_BACK)
        assertFalse(p.sideOpen)
    }

    @Test
    fun eachSectionsPickChangesWhatItNames() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        val v = view(p)
        choose(p, "线路 3")
        assertEquals(2, p.currentLineIndex())
        choose(p, "标清")
        assertEquals(1, p.currentLineIndex())
        assertEquals("标清", v.selectedLabel(PlayerSidePanel.SECTION_LINE))
        choose(p, "4:3")
        // Choosing 4:3 sets scale mode 2.
        assertEquals(2, p.scaleMode())
        assertEquals("4:3", v.selectedLabel(PlayerSidePanel.SECTION_SCALE))
        choose(p, "软解")
        assertTrue(App.config.softwareDecode)
        assertEquals("软解", v.selectedLabel(PlayerSidePanel.SECTION_DECODE))
        choose(p, "重试 5 次")
        assertEquals(5, App.config.retryCount)
        // These rows toggle their settings: the clock and speed turn off, and the channel swap
        // turns on.
        choose(p, "显示时间")
        assertFalse(App.config.clockEnabled)
        choose(p, "显示网速")
        assertFalse(App.config.showSpeed)
        choose(p, "换台反转")
        assertTrue(App.config.swapChannel)
        // After cross-group is chosen, MENU closes the panel so the next keys reach the player.
        choose(p, "跨选分类")
        press(p, KeyEvent.KEYCODE_MENU)
        press(p, KeyEvent.KEYCODE_DPAD_UP) // reversed and across groups: A1 -> A2 -> B1
        press(p, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("B1", p.currentChannel()?.name)
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "退出直播")
        assertTrue(p.isFinishing)
    }

    @Test
    fun aDragScrollsThePanelWithoutPickingARow() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        val v = view(p)
        val focus = v.focusedSection to v.focusedItem
        // A drag across the panel must leave the focused section and row unchanged.
        drag(v, 100f, 600f, 420f)
        assertEquals(focus, v.focusedSection to v.focusedItem)
    }

    @Test
    fun theFocusedRowStaysInViewAfterEachPickAndSwitch() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        // Focus is checked after picks that rebuild the panel's contents, and after BACK returns
        // to the main sections.
        choose(p, "跨选分类")
        assertFocusShown(p)
        choose(p, "偏好设置")
        assertFocusShown(p)
        choose(p, "清理缓存（列表/备份/历史）")
        assertFocusShown(p)
        press(p, KeyEvent.KEYCODE_BACK)
        assertFocusShown(p)
        choose(p, "切换频道源")
        assertFocusShown(p)
    }

    @Test
    fun preferencePicksChangeTheConfigAndRedraw() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "偏好设置")
        val v = view(p)
        // A NORMAL session does not see the channel-source section.
        assertFalse(v.sections.any { it.title == "频道源" })
        // Each label shows the current value, so picking the clock row turns it off and relabels
        // the row.
        choose(p, "右上角时间：显示")
        assertFalse(App.config.clockEnabled)
        assertTrue(v.sections[0].items.contains("右上角时间：不显示"))
        // Picking the row labelled with 4 seconds moves the buffer to 6.
        choose(p, "起播缓冲：4 秒")
        assertEquals(6, App.config.startupBufferSeconds)
        choose(p, "按键适配向导")
        assertEquals(RemoteWizardActivity::class.java.name, startedActivity(p)?.component?.className)
        press(p, KeyEvent.KEYCODE_BACK)
        // BACK from the preferences view restores the main sections.
        assertEquals("常用", v.sections[PlayerSidePanel.SECTION_TOOLS].title)
    }

    @Test
    fun clearingTheCacheEmptiesTheListsBackupsAndLogos() {
        val p = player(list)
        // A backup, a guide repository in the cache directory and a 100-byte logo make every cache
        // non-empty before the clear.
        App.state.backup()
        top.pelriria.xztv.core.EpgRepository.init(p.cacheDir)
        java.io.File(p.cacheDir, "logos/x.png").writeBytes(ByteArray(100))
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "偏好设置")
        val used = view(p).sections.first { it.title == "存储与缓存" }.items[0]
        assertFalse(used == "已用空间：0 B")
        choose(p, "清理缓存（列表/备份/历史）")
        assertEquals(0L, App.state.cacheBytes())
        assertFalse(App.state.hasBackup())
        assertEquals(0L, top.pelriria.xztv.core.EpgRepository.logoCacheBytes())
        assertEquals("已用空间：0 B", view(p).sections.first { it.title == "存储与缓存" }.items[0])
    }

    @Test
    fun anAdminsSourcePickReloadsFromTheLocalUrl() {
        // The local list is served from this path, and the test expects it to be requested at the
        // raw path checked below.
        serve("owner/lianjie/bendiyuan.txt", "本地,#genre#\nL1,http://m.example/media/a.wav\n")
        val p = player(list, Role.ADMIN)
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "偏好设置")
        assertTrue(view(p).sections.any { it.title == "频道源" })
        press(p, KeyEvent.KEYCODE_BACK)
        choose(p, "切换频道源")
        // Two sources are offered. Picking the second turns localFirst on and reloads the list.
        assertEquals(2, view(p).sections.single().items.size)
        choose(p, view(p).sections.single().items[1])
        assertTrue(App.config.localFirst)
        waitUntil("the local list") { p.currentChannel()?.name == "L1" }
        assertTrue(server.requests.contains("/owner/lianjie/raw/branch/main/bendiyuan.txt"))
        assertTrue(p.usingLocalSource())
    }

    @Test
    fun aVeryLongOkOpensSettingsAndSwitchAccountReturnsToLogin() {
        val p = player(list)
        val down = SystemClock.uptimeMillis()
        p.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        // A 3100 ms hold passes the very long press, so the release starts settings and leaves the
        // side panel closed.
        idle(3100)
        p.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        assertEquals(SettingsActivity::class.java.name, startedActivity(p)?.component?.className)
        assertFalse(p.sideOpen)
        press(p, KeyEvent.KEYCODE_MENU)
        choose(p, "切换账号")
        // Switching account starts the login screen and clears this device's session.
        assertEquals(MainActivity::class.java.name, startedActivity(p)?.component?.className)
        assertFalse(App.auth.hasSession(App.deviceId()))
    }
}
