/*
 * Drives SettingsActivity by role. It checks which rows each role sees, that each early row's
 * value changes under OK, right or left, that the clock size cycles back to its default, and that
 * the remote key wizard records keys and saves a profile. Rows are read from the screen texts as
 * label and value pairs after a title and a subtitle, so the label lists here must follow the
 * on-screen order. The wizard is started from its settings row, and the intent that row launches
 * is used to build it.
 */
package top.pelriria.xztv

import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import top.pelriria.xztv.core.PreferenceSpec
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.remote.RemoteProfile
import top.pelriria.xztv.ui.RemoteWizardActivity
import top.pelriria.xztv.ui.SettingsActivity

class SettingsTest : AppTest() {
    /**
     * Every role sees these rows first. ADMIN sees adminOnly rows between them and the tail, and
     * the tail always comes last.
     */
    private val common = listOf("右上角时间", "时间格式", "时间字号", "换台浮层时长", "音量", "记住音量",
        "记住登录（下次免登录）", "自动检查更新间隔", "检查到更新自动应用")
    private val adminOnly = listOf("解码方式", "播放失败重试次数", "频道源地址", "更新差异明细")
    private val tail = listOf("遥控器适配（重新检测按键）", "退出登录 / 切换账号", "版本", "当前模式")

    private fun settings(role: Role): Activity {
        // The session is set before the activity is built, because the rows follow the role at
        // creation.
        App.state.beginSession(role)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /** Row labels and values: the screen shows a title and a subtitle, then label, value pairs. */
    private fun rows(a: Activity) = texts(a).drop(2).chunked(2).associate { it[0] to it[1] }

    @Test
    fun eachRoleSeesItsRowsAndEveryValueChanges() {
        assertEquals(common + tail, rows(settings(Role.NORMAL)).keys.toList())
        val a = settings(Role.ADMIN)
        assertEquals(common + adminOnly + tail, rows(a).keys.toList())
        // The keys cycle by row index. The clock row (index 0) gets OK and turns off. The volume,
        // interval and retry rows (indices 4, 7 and 10) each get RIGHT, which gives the values
        // asserted below.
        val keys = listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)
        (common + adminOnly.take(2)).forEachIndexed { i, label ->
            val before = rows(a).getValue(label)
            press(a, keys[i % 3])
            assertNotEquals(label, before, rows(a).getValue(label))
            press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        }
        assertFalse(App.config.clockEnabled)
        assertEquals(20, App.config.volume)
        assertEquals(12, App.config.autoCheckHours)
        assertEquals(4, App.config.retryCount)
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun theClockSizeCyclesBackToItsDefault() {
        val a = settings(Role.NORMAL)
        // Two downs reach the clock-size row, and four OK presses bring it back to 100%. Picking
        // group 0, item 2 four times does the same through PreferenceSpec.
        repeat(2) { press(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(4) { press(a, KeyEvent.KEYCODE_DPAD_CENTER) }
        assertEquals("100%", rows(a).getValue("时间字号"))
        val spec = PreferenceSpec(App.store)
        repeat(4) { spec.pick(0, 2) }
        assertEquals("100%", spec.groups(false)[0].items[2].valueOf(App.config))
    }

    @Test
    fun theWizardNotesEachKeyAndSavesTheProfile() {
        val a = settings(Role.NORMAL)
        assertEquals("未检测", rows(a).getValue("遥控器适配（重新检测按键）"))
        // Moving down past every common row lands on the wizard row, the first tail row for
        // NORMAL.
        repeat(common.size) { press(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // Opening the wizard does not mark it done yet.
        assertFalse(RemoteProfile.parse(App.config.remoteProfile).wizardDone)
        val intent = startedActivity(a)
        assertEquals(RemoteWizardActivity::class.java.name, intent?.component?.className)
        val w = Robolectric.buildActivity(RemoteWizardActivity::class.java, intent).setup().get()
        assertTrue(texts(w).contains("请按遥控器上的【上】键"))
        val root = w.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) as TextView }.forEach {
            // The first line of every text view must start to the right of the screen's left edge.
            assertTrue("${it.text} clear of the left edge", it.left + it.layout.getLineLeft(0) > 0)
        }
        // UP, MENU, a digit, DOWN, LEFT and RIGHT answer their steps in turn. OK is never pressed,
        // so its step times out after STEP_MILLIS and the wizard saves hasOk as false.
        press(w, KeyEvent.KEYCODE_DPAD_UP)
        press(w, KeyEvent.KEYCODE_MENU)
        press(w, KeyEvent.KEYCODE_5)
        press(w, KeyEvent.KEYCODE_DPAD_DOWN)
        press(w, KeyEvent.KEYCODE_DPAD_LEFT)
        press(w, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(texts(w).contains("请按遥控器上的【确定】键"))
        idle(RemoteWizardActivity.STEP_MILLIS)
        assertTrue(texts(w).contains("请按遥控器上的【返回】键"))
        press(w, KeyEvent.KEYCODE_BACK)
        assertTrue(w.isFinishing)
        val saved = RemoteProfile.parse(App.config.remoteProfile)
        assertEquals(RemoteProfile(hasOk = false, hasMenu = true, hasDigits = true, wizardDone = true), saved)
        assertEquals("已完成", rows(settings(Role.NORMAL)).getValue("遥控器适配（重新检测按键）"))
    }
}
