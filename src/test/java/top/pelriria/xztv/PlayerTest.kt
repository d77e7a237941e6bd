/*
 * Exercises the player screen against small served playlists: which channel starts, when the
 * counting data source reports a transfer end, how up and down keys move through a group, how a
 * failing line is retried before the next one plays, how the overlay, clock, speed and info texts
 * follow the config, and how mute and volume survive a relaunch. Each test builds a player from
 * playlist text, then drives it with key presses and idle time. It reads results back through
 * App.config, the player's accessors and the texts on screen. Several tests change App.config
 * between presses, so the order of those steps decides what each assertion sees.
 */
package top.pelriria.xztv

import android.net.Uri
import android.view.KeyEvent
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import top.pelriria.xztv.player.CountingDataSource

class PlayerTest : AppTest() {
    /**
     * Two genre headers split the list into a group of three channels (A1 to A3) and a group of
     * one (B1). Every line uses the same media URL, so only the channel order differs.
     */
    private val twoGroups = "央视,#genre#\nA1,http://m.example/media/a.wav\nA2,http://m.example/media/a.wav\n" +
        "A3,http://m.example/media/a.wav\n卫视,#genre#\nB1,http://m.example/media/a.wav\n"

    @Test
    fun playsTheFirstChannelsLineFromTheServedList() {
        val p = player(twoGroups)
        // Waiting for read bytes makes the later assertions run after playback has pulled media,
        // not just after the player was built.
        waitUntil("bytes read") { CountingDataSource.totalBytes.get() > 0 }
        assertEquals("A1", p.currentChannel()?.name)
        // The list is requested from this path on the test server, which shows the channel list
        // came over the network.
        assertTrue(server.requests.contains("/owner/wailian/raw/branch/main/yuan.txt"))
        assertTrue(server.requests.contains("/media/a.wav"))
    }

    @Test
    fun aTransferEndsOnceAndOnlyAfterItStarted() {
        serve("media/a.wav", wav())
        val ends = mutableListOf<DataSpec?>()
        // The HTTP source is wrapped directly, without a player, so the listener hears only the
        // calls made in this test.
        val source = CountingDataSource(DefaultHttpDataSource.Factory().createDataSource())
        source.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { ends += dataSpec }
        })
        // Opening a URL that is not served throws, and the close after it must report no end,
        // because no transfer started.
        assertThrows(Exception::class.java) { source.open(DataSpec(Uri.parse("http://m.example/media/missing.wav"))) }
        source.close()
        assertTrue(ends.isEmpty())
        source.open(DataSpec(Uri.parse("http://m.example/media/a.wav")))
        source.close()
        // A second close on a closed source must not add an end, so the count stays at one.
        source.close()
        assertEquals(1, ends.size)
    }

    @Test
    fun upAndDownStayInTheGroupAndSwapChannelReversesThem() {
        val p = player(twoGroups)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", p.currentChannel()?.name)
        // Both keys step back one channel. A2 goes to A1, and A1 wraps to A3, the last channel of
        // its own group, rather than to B1 in the other group.
        press(p, KeyEvent.KEYCODE_CHANNEL_UP)
        press(p, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("A3", p.currentChannel()?.name)
        // With the swap on, down steps backwards, so A3 goes to A2.
        App.config.swapChannel = true
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", p.currentChannel()?.name)
    }

    @Test
    fun aFailingLineIsRetriedThenTheNextLinePlays() {
        // One retry means the missing line is requested twice in all, as checked below, before the
        // player moves to line index 1.
        App.config.retryCount = 1
        // X has a missing line followed by a playable one. Y's only line is not served in this
        // test.
        val p = player("央视,#genre#\nX,http://m.example/media/missing.wav\nX,http://m.example/media/a.wav\n" +
            "Y,http://m.example/media/gone.wav\n")
        waitUntil("the second line") { p.currentLineIndex() == 1 }
        waitUntil("bytes read") { CountingDataSource.totalBytes.get() > 0 }
        assertEquals(2, server.requests.count { it == "/media/missing.wav" })
        // With no retries, moving to Y fails its single line at once. The message that names Y
        // reports that all lines failed.
        App.config.retryCount = 0
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil("every line failed") { texts(p).any { it.startsWith("Y：所有线路都无法播放") } }
    }

    @Test
    fun overlayClockSpeedAndDiagnosticsFollowTheSettings() {
        val p = player(twoGroups)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        // After a change, the overlay shows the channel number, two spaces and the name.
        assertTrue(texts(p).contains("2  A2"))
        // 2600 ms is long enough for the overlay to clear under the starting settings.
        idle(2600)
        assertFalse(texts(p).contains("2  A2"))
        // Under the starting settings the clock shows month and day before the time.
        assertTrue(texts(p).any { it.matches(Regex("\\d\\d月\\d\\d日 \\d\\d:\\d\\d")) })
        assertTrue(texts(p).any { it.endsWith("KB/s") || it.endsWith("MB/s") })
        // With a zero overlay time the new number is gone within 1100 ms, and the clock drops its
        // date.
        App.config.overlayMillis = 0
        App.config.clockWithDate = false
        App.config.showSpeed = false
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        idle(1100)
        assertFalse(texts(p).contains("3  A3"))
        assertTrue(texts(p).any { it.matches(Regex("\\d\\d:\\d\\d")) })
        assertFalse(texts(p).any { it.endsWith("KB/s") || it.endsWith("MB/s") })
        App.config.clockEnabled = false
        // The 1100 ms wait lets the clock refresh and disappear after it is disabled.
        idle(1100)
        assertFalse(texts(p).any { it.matches(Regex("\\d\\d:\\d\\d")) })
        // INFO toggles the diagnostics. The first press shows the resolution text with a closing
        // hint, and the second press removes it.
        press(p, KeyEvent.KEYCODE_INFO)
        assertTrue(texts(p).any { it.startsWith("分辨率") && it.endsWith("（再按【信息】关闭）") })
        press(p, KeyEvent.KEYCODE_INFO)
        assertFalse(texts(p).any { it.startsWith("分辨率") })
    }

    @Test
    fun muteKeyMutesAndVolumeIsResetWhenNotRemembered() {
        val p = player(twoGroups)
        press(p, KeyEvent.KEYCODE_VOLUME_MUTE)
        assertTrue(App.config.muted)
        assertTrue(texts(p).contains("静音"))
        // Volume 40 with remembering off must come back as 100 and unmuted after the relaunch.
        App.config.volume = 40
        App.config.rememberVolume = false
        relaunch()
        assertFalse(App.config.muted)
        assertEquals(100, App.config.volume)
    }
}
