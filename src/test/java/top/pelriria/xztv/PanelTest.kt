package top.pelriria.xztv

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import top.pelriria.xztv.core.EpgParser
import top.pelriria.xztv.core.EpgRepository
import top.pelriria.xztv.ui.ChannelPanelView
import top.pelriria.xztv.ui.PlayerActivity

/** A screen wide enough for the panel's full programme column. */
@Config(qualifiers = "w1440dp-h810dp-land-mdpi")
class PanelTest : AppTest() {
    private val list = "央视,#genre#\nA1,http://m.example/media/a.wav\nA2,http://m.example/media/a.wav\n" +
        "A3,http://m.example/media/a.wav\n卫视,#genre#\nB1,http://m.example/media/a.wav\nB2,http://m.example/media/a.wav\n"

    private fun panel(p: PlayerActivity) = find<ChannelPanelView>(p)

    private fun tap(view: ChannelPanelView, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun okOpensThePanelOnThePlayingChannel() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(p.overlayOpen)
        assertEquals("A3", panel(p).selectedChannel()?.name)
        assertEquals(ChannelPanelView.LEVEL_CHANNEL, panel(p).level)
    }

    @Test
    fun navigationAndOkPlayAChannelOfAnotherGroup() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        press(p, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(ChannelPanelView.LEVEL_GROUP, panel(p).level)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        press(p, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("B2", p.currentChannel()?.name)
        assertFalse(p.overlayOpen)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        press(p, KeyEvent.KEYCODE_BACK)
        assertFalse(p.overlayOpen)
    }

    @Test
    fun tapsSelectAGroupAndPlayAChannel() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(50)
        val view = panel(p)
        tap(view, 100f, 46f + 42f * 1.5f)
        assertEquals("卫视", view.currentGroupName())
        tap(view, 700f, 56f + 40f * 1.5f)
        assertEquals("B2", p.currentChannel()?.name)
        assertFalse(p.overlayOpen)
    }

    @Test
    fun keysGoOnFromADraggedOrMovedSelection() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(50)
        val view = panel(p)
        drag(view, 700f, 150f, 220f)
        assertEquals("A2", view.selectedChannel()?.name)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A3", view.selectedChannel()?.name)
        view.moveSelection(-2)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", view.selectedChannel()?.name)
    }

    @Test
    fun theProgrammeLevelShowsTheScheduleAndLogo() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        serve("logo/A1.png", png.toByteArray())
        serve("epg.txt", "A1,${EpgParser.today()},00:00,早间新闻\nA1,${EpgParser.today()},12:00,午间新闻\n")
        App.config.epgUrl = "${server.baseUrl}/?ch={name}&date={date}"
        App.config.logoUrl = "${server.baseUrl}/logo/{name}.png"
        val p = player(list)
        waitUntil("the change overlay's programme") { texts(p).any { it.startsWith("1  A1\n正在播出 ") } }
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        press(p, KeyEvent.KEYCODE_DPAD_RIGHT)
        val view = panel(p)
        assertEquals(ChannelPanelView.LEVEL_PROGRAM, view.level)
        waitUntil("the guide") { view.schedule != null && view.logo != null }
        assertEquals(listOf("早间新闻", "午间新闻"), view.schedule!!.programs.map { it.title })
        assertTrue(drawnTexts(view).any { it.text == "午间新闻" })
        assertTrue(EpgRepository.logoCacheBytes() > 0)
    }

    @Test
    fun aChannelWithNoGuideShowsTheEmptyText() {
        App.config.epgUrl = "${server.baseUrl}/?ch={name}&date={date}"
        App.config.logoUrl = "${server.baseUrl}/logo/{name}.png"
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        press(p, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil("the guide request") { server.requests.any { it.startsWith("/logo/") } }
        idle(100)
        val view = panel(p)
        assertNull(view.schedule)
        assertTrue(drawnTexts(view).any { it.text == "暂无节目单" })
    }

    @Test
    fun theChosenGroupComesBackAfterARestart() {
        val p = player(list)
        press(p, KeyEvent.KEYCODE_DPAD_CENTER)
        press(p, KeyEvent.KEYCODE_DPAD_LEFT)
        press(p, KeyEvent.KEYCODE_DPAD_DOWN)
        press(p, KeyEvent.KEYCODE_BACK)
        assertEquals("卫视", App.config.selectedGroup)
        closePlayers()
        val again = relaunch()
        waitUntil("the list") { again.channelCount() > 0 }
        assertEquals("B1", again.currentChannel()?.name)
        assertNotNull(panel(again))
        assertEquals("卫视", panel(again).currentGroupName())
    }
}
