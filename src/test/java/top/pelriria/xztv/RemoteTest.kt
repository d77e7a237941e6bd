/*
 * Checks how remote keys become actions by press length and screen. A short OK release opens the
 * channel list, and holding OK for about 1.5 s opens the side panel before the key is released. A
 * one-second hold, between those two, does nothing. Digits collect into a channel number, BACK
 * must be pressed twice to exit, and volume keys pass through the router untouched. Most tests
 * send raw down and up events to the player and advance the clock with idle, so the gap between
 * the events sets the press length. The last test runs a RemoteRouter alone, with a default
 * profile, a fixed player screen and a callback that records commands.
 */
package top.pelriria.xztv

import android.os.SystemClock
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.pelriria.xztv.remote.RemoteCommand
import top.pelriria.xztv.remote.RemoteProfile
import top.pelriria.xztv.remote.ScreenKind
import top.pelriria.xztv.ui.RemoteRouter

class RemoteTest : AppTest() {

    @Test
    fun shortOkOpensTheChannelListOnRelease() {
        val p = player(numbered(3))
        val down = SystemClock.uptimeMillis()
        p.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        // The down event alone opens nothing, because the short-press action waits for the
        // release.
        assertFalse(p.overlayOpen)
        idle(100)
        p.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        assertTrue(p.overlayOpen)
    }

    @Test
    fun heldOkFiresAtOneAndAHalfSecondsBeforeRelease() {
        val p = player(numbered(3))
        val down = SystemClock.uptimeMillis()
        p.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        // At 1400 ms nothing has opened yet. By 1600 ms the long press has fired without any
        // release.
        idle(1400)
        assertFalse(p.sideOpen)
        idle(200)
        assertTrue(p.sideOpen)
        // The later release is not also taken as a short press, so the channel list stays closed.
        p.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        assertTrue(p.sideOpen)
        assertFalse(p.overlayOpen)
    }

    @Test
    fun aPressInTheDeadZoneGivesNothing() {
        val p = player(numbered(3))
        // A 1000 ms hold is too long for a short press but too short for the 1.5 s long press, so
        // neither screen opens.
        press(p, KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 1000)
        assertFalse(p.overlayOpen)
        assertFalse(p.sideOpen)
    }

    @Test
    fun digitsSettleIntoAChannelNumberAfterTheTimeout() {
        val p = player(numbered(12))
        press(p, KeyEvent.KEYCODE_1)
        press(p, KeyEvent.KEYCODE_2)
        // While digits are pending, the screen shows the number 12 and channel 1 keeps playing.
        // After 1600 ms without input, the number is applied.
        assertTrue(texts(p).contains("选台 12"))
        assertEquals("台1", p.currentChannel()?.name)
        idle(1600)
        assertEquals("台12", p.currentChannel()?.name)
    }

    @Test
    fun backTwiceOnThePlayerExits() {
        val p = player(numbered(3))
        press(p, KeyEvent.KEYCODE_BACK)
        // The first BACK only shows a prompt to press again.
        assertFalse(p.isFinishing)
        assertTrue(texts(p).contains("再按一次返回键退出"))
        press(p, KeyEvent.KEYCODE_BACK)
        assertTrue(p.isFinishing)
    }

    @Test
    fun volumeKeysStayWithTheSystem() {
        val seen = mutableListOf<RemoteCommand>()
        val router = RemoteRouter({ RemoteProfile() }, { ScreenKind.PLAYER }, { seen += it })
        val now = SystemClock.uptimeMillis()
        for (code in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // False on both down and up leaves the volume keys to the system, and the callback is
            // never called.
            assertFalse(router.handleKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)))
            assertFalse(router.handleKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0)))
        }
        assertTrue(seen.isEmpty())
    }
}
