package top.pelriria.xztv

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.ui.KeypadModel
import top.pelriria.xztv.ui.MainActivity
import top.pelriria.xztv.ui.PlayerActivity
import top.pelriria.xztv.ui.SettingsActivity

class LoginTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launcherShowsTheKeypad() {
        val shown = texts(launch())
        assertTrue(shown.containsAll(listOf("请输入密码", "q", "123", "大小写", "退格", "空格", "登录")))
    }

    @Test
    fun remoteKeysTypeOnTheKeypadAndTheLoginKeySubmits() {
        val main = launch()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(main).contains("●"))
        press(main, KeyEvent.KEYCODE_DPAD_UP) // wraps to the bottom row: space, login
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("the wrong password to be told") { texts(main).contains("密码错误，请重新输入") }
    }

    @Test
    fun theCaseKeyMakesTheKeypadsLettersCapitals() {
        val keypad = KeypadModel()
        keypad.press(keypad.indexOfAction(KeypadModel.ACTION_SHIFT))
        keypad.press(keypad.keys.indexOfFirst { it.label == "z" })
        assertEquals("Z", keypad.text)
    }

    @Test
    fun anEmptyOrWrongPasswordSaysWhyAndStays() {
        val main = launch()
        press(main, KeyEvent.KEYCODE_ENTER)
        assertTrue(texts(main).contains("请输入密码"))
        type(main, "wrong")
        assertTrue(texts(main).contains("●●●●●"))
        press(main, KeyEvent.KEYCODE_ENTER)
        waitUntil("the wrong password to be told") { texts(main).contains("密码错误，请重新输入") }
        assertNull(startedActivity(main))
        assertTrue(!main.isFinishing)
    }

    @Test
    fun eachRolesPasswordOpensThePlayerInThatRole() {
        for ((password, role) in listOf(ADMIN_PASSWORD to Role.ADMIN, NORMAL_PASSWORD to Role.NORMAL)) {
            val main = launch()
            type(main, password)
            press(main, KeyEvent.KEYCODE_ENTER)
            waitUntil("the player") { main.isFinishing }
            assertEquals(PlayerActivity::class.java.name, startedActivity(main)?.component?.className)
            assertEquals(role, App.state.currentRole)
            assertEquals(role, App.sessionRole())
            App.auth.clearSession()
        }
    }

    @Test
    fun rememberLoginSkipsTheLoginOnlyWhenOn() {
        login(NORMAL_PASSWORD).finish()
        val again = launch()
        assertTrue(again.isFinishing)
        assertEquals(PlayerActivity::class.java.name, startedActivity(again)?.component?.className)
        App.config.rememberLogin = false
        val off = launch()
        assertTrue(!off.isFinishing)
        assertTrue(texts(off).contains("登录"))
    }

    @Test
    fun logoutReturnsToLogin() {
        login(ADMIN_PASSWORD).finish()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        repeat(20) { press(settings, KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(2) { press(settings, KeyEvent.KEYCODE_DPAD_UP) } // the last rows: logout, version, mode
        press(settings, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(MainActivity::class.java.name, startedActivity(settings)?.component?.className)
        assertTrue(!App.auth.hasSession(App.deviceId()))
        assertTrue(texts(launch()).contains("登录"))
    }
}
