/*
 * Feeds a screen's key events to a GestureDetector and hands every command it yields to the
 * screen's handler. The current screen kind is read from screenProvider on each key down. A
 * main-thread ticker calls onTick so that long presses fire while the key is still held, and
 * settles typed digits once they have expired. Keys that produce no command on the current
 * screen are not used, so the system still gets them (the volume keys).
 */
package top.pelriria.xztv.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import top.pelriria.xztv.remote.GestureDetector
import top.pelriria.xztv.remote.KeyCodes
import top.pelriria.xztv.remote.KeyMapper
import top.pelriria.xztv.remote.RemoteCommand
import top.pelriria.xztv.remote.RemoteProfile
import top.pelriria.xztv.remote.ScreenKind

class RemoteRouter(
    profileProvider: () -> RemoteProfile,
    private val screenProvider: () -> ScreenKind,
    private val handler: (RemoteCommand) -> Unit,
) {
    private val detector = GestureDetector(screenProvider(), profileProvider())
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val out = detector.onTick(now).toMutableList()
            if (detector.digitsExpired(now)) out += detector.onTimeout(now)
            dispatch(out)
            mainHandler.postDelayed(this, TICK_MILLIS)
        }
    }

    /** True when the key belongs to the remote layer on the current screen. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val screen = screenProvider()
        val used = KeyCodes.digitOf(code) != null && screen != ScreenKind.WIZARD ||
            KeyMapper.shortPress(screen, code) != null ||
            KeyMapper.longPress(screen, code) != null ||
            KeyMapper.veryLongPress(screen, code) != null
        if (!used) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                if (detector.currentScreen() != screen) detector.setScreen(screen)
                dispatch(detector.onKeyDown(code, event.eventTime))
            }
            KeyEvent.ACTION_UP -> dispatch(detector.onKeyUp(code, event.eventTime, event.eventTime - event.downTime))
        }
        return true
    }

    fun startTicker() {
        mainHandler.removeCallbacks(ticker)
        mainHandler.postDelayed(ticker, TICK_MILLIS)
    }

    fun stopTicker() = mainHandler.removeCallbacks(ticker)

    private fun dispatch(commands: List<RemoteCommand>) = commands.forEach(handler)

    companion object {
        const val TICK_MILLIS = 100L
    }
}
