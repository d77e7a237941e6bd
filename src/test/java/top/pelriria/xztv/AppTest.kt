/*
 * Base of the tests: the real App from the manifest under Robolectric, with the stand-in server of
 * stubs/ up on loopback as the proxy for the app's fixed hosts, and helpers that drive the screens
 * the way a user does (keys, typed text) and wait for background work.
 */
package top.pelriria.xztv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import stubs.StubServer
import top.pelriria.xztv.core.ChannelRepository
import top.pelriria.xztv.core.EpgRepository
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.ui.MainActivity
import top.pelriria.xztv.ui.PlayerActivity
import top.pelriria.xztv.ui.SettingsPanelView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
abstract class AppTest {
    lateinit var dir: File
    lateinit var server: StubServer

    @Before
    fun startServer() {
        dir = Files.createTempDirectory("stub").toFile()
        server = StubServer(dir)
        server.useAsProxy()
        // FileProvider keeps each authority's roots statically; every test has its own files dir.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ChannelRepository.clear()
        EpgRepository.clearSchedules()
        EpgRepository.clearLogos()
    }

    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    private fun start(intent: Intent?): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).also { players += it }.setup().get()

    /** Closes the running players as leaving the app does. */
    fun closePlayers() {
        players.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        players.clear()
    }

    @After
    fun stopServer() {
        closePlayers()
        server.close()
        dir.deleteRecursively()
    }

    /** Writes a file that the server serves at [path] (raw links map to {owner}/{repo}/{path}). */
    fun serve(path: String, bytes: ByteArray): File =
        File(dir, path).apply { parentFile?.mkdirs(); writeBytes(bytes) }

    fun serve(path: String, text: String) = serve(path, text.toByteArray())

    /** Where the role's main source is served from. */
    fun sourcePath(role: Role) = if (role == Role.ADMIN) "owner/lianjie/yuan.txt" else "owner/wailian/yuan.txt"

    /** A short WAV of silence: a stream that Media3 opens and reads to its end. */
    fun wav(): ByteArray {
        val data = 8000
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        return b.array()
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (and its clock) until [cond] holds, while background threads work. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
            idle(20)
        }
        fail("timed out waiting for $what")
    }

    /** Presses a key on the activity, held for [holdMs] with the clock running. */
    fun press(activity: Activity, code: Int, holdMs: Long = 50) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        idle(holdMs)
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types text as a keyboard does, each character with the key events that make it. */
    fun type(activity: Activity, text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach {
            activity.dispatchKeyEvent(it)
        }
    }

    /** The texts of the visible TextViews on the activity's screen. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The first view of type [T] on the activity's screen. */
    inline fun <reified T : View> find(activity: Activity): T = find(activity.window.decorView, T::class.java)!!

    /** The texts that [view] draws, each with where it draws it. */
    fun drawnTexts(view: View): List<ShadowCanvas.TextHistoryEvent> {
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it) }
    }

    /** Drags a finger on [view] at [x] from [fromY] to [toY] and lifts it there. */
    fun drag(view: View, x: Float, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0))
    }

    fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** Moves the panel's focus to [label] with the D-pad and presses OK. */
    fun choose(p: PlayerActivity, label: String) {
        val v = find<SettingsPanelView>(p)
        val section = v.sections.indexOfFirst { s -> s.items.any { it == label } }
        assertTrue("no item $label", section >= 0)
        assertTrue(p.sideOpen)
        val item = v.sections[section].items.indexOf(label)
        repeat(30) {
            when {
                v.focusedSection != section -> press(p, KeyEvent.KEYCODE_DPAD_RIGHT)
                v.focusedItem < item -> press(p, KeyEvent.KEYCODE_DPAD_DOWN)
                v.focusedItem > item -> press(p, KeyEvent.KEYCODE_DPAD_UP)
            }
        }
        assertEquals(label, v.sections[v.focusedSection].items[v.focusedItem])
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    fun startedActivity(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Logs in on the launcher screen with [password] and returns the player it starts. */
    fun login(password: String): PlayerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        type(main, password)
        press(main, KeyEvent.KEYCODE_ENTER)
        var next: Intent? = null
        waitUntil("the player to start") { next = startedActivity(main); next != null }
        return start(next)
    }

    /** Starts the app again from the launcher with the session remembered; returns the player. */
    fun relaunch(): PlayerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return start(startedActivity(main))
    }

    /** Logs in as [role] with [list] as its source and waits until the player has loaded it. */
    fun player(list: String, role: Role = Role.NORMAL): PlayerActivity {
        serve("media/a.wav", wav())
        serve(sourcePath(role), list)
        val player = login(if (role == Role.ADMIN) ADMIN_PASSWORD else NORMAL_PASSWORD)
        waitUntil("the channel list") { player.channelCount() > 0 }
        return player
    }

    /** A list of [count] channels named 台1, 台2… in one group, all playing media/a.wav. */
    fun numbered(count: Int, group: String = "央视") =
        "$group,#genre#\n" + (1..count).joinToString("") { "台$it,http://m.example/media/a.wav\n" }

    companion object {
        const val ADMIN_PASSWORD = "<ADMIN_PASSWORD>"
        const val NORMAL_PASSWORD = "<NORMAL_PASSWORD>"
    }
}
