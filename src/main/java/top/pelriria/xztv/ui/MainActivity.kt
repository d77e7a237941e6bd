/*
 * The login screen, driven by the remote: an on-screen keypad (KeypadModel's abc and 123 pads)
 * whose focused key moves with the D-pad and is pressed with OK, beside characters typed on a
 * keyboard. The input shows masked. The password decides the role: a right one opens the session
 * for that role and starts the player; an empty or wrong one says why and the screen stays. With
 * rememberLogin on and a session for this device, the screen goes straight to the player.
 */
package top.pelriria.xztv.ui

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import top.pelriria.xztv.App
import top.pelriria.xztv.R
import top.pelriria.xztv.core.Roles
import top.pelriria.xztv.remote.RemoteCommand
import top.pelriria.xztv.remote.ScreenKind

class MainActivity : AppCompatActivity() {

    private val keypad = KeypadModel()
    private lateinit var input: TextView
    private lateinit var message: TextView
    private lateinit var pad: LinearLayout
    private var busy = false

    private val router by lazy {
        RemoteRouter(RemoteProfileProvider, { ScreenKind.LOGIN }, ::handleCommand)
    }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
    private fun color(id: Int) = ContextCompat.getColor(this, id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.config.rememberLogin && App.auth.hasSession(App.deviceId())) {
            App.state.beginSession(App.sessionRole())
            startPlayer()
            return
        }
        buildUi()
        render()
        router.startTicker()
    }

    override fun onDestroy() {
        router.stopTicker()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (router.handleKeyEvent(event)) return true
        val ch = event.unicodeChar
        if (event.action == KeyEvent.ACTION_DOWN && ch != 0) {
            if (keypad.typeChar(ch.toChar())) submit()
            render()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(color(R.color.xztv_bg))
            setPadding(dp(56), dp(28), dp(56), dp(28))
        }
        root.addView(TextView(this).apply {
            text = "${Roles.PRODUCT} 登录"
            setTextColor(color(R.color.xztv_accent)); textSize = 26f
        })
        root.addView(TextView(this).apply {
            text = "方向键选择按键，确定输入；也可直接用键盘输入"
            setTextColor(color(R.color.xztv_text_dim)); textSize = 13f
            setPadding(0, dp(4), 0, dp(14))
        })
        input = TextView(this).apply {
            setTextColor(color(R.color.xztv_text_strong)); textSize = 22f
            setBackgroundColor(color(R.color.xztv_panel))
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        root.addView(input, LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT))
        message = TextView(this).apply {
            setTextColor(color(R.color.xztv_accent)); textSize = 14f
            setPadding(0, dp(8), 0, dp(8))
        }
        root.addView(message)
        pad = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(pad, LinearLayout.LayoutParams(dp(560), LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
    }

    /** Redraws the input and the current pad, the focused key in the accent colour. */
    private fun render() {
        input.text = if (keypad.isEmpty) "请输入密码" else keypad.masked()
        pad.removeAllViews()
        for (r in 0 until keypad.rows()) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            keypad.keysOfRow(r).forEach { key ->
                val index = keypad.keys.indexOf(key)
                val focused = index == keypad.focusIndex
                row.addView(TextView(this).apply {
                    text = if (key.action == KeypadModel.ACTION_SHIFT && keypad.shift) "大写" else key.label
                    gravity = Gravity.CENTER
                    textSize = 16f
                    setTextColor(color(if (focused) R.color.xztv_bg else R.color.xztv_text))
                    setBackgroundColor(color(if (focused) R.color.xztv_accent else R.color.xztv_panel))
                    setPadding(0, dp(10), 0, dp(10))
                    setOnClickListener { keypad.focusIndex(index); if (keypad.press()) submit(); render() }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, key.span.toFloat()).apply {
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                })
            }
            pad.addView(row)
        }
    }

    fun handleCommand(command: RemoteCommand) {
        when (command) {
            is RemoteCommand.Move -> keypad.move(command.dx, command.dy)
            is RemoteCommand.Digit -> keypad.typeChar('0' + command.digit)
            RemoteCommand.Confirm -> if (keypad.press()) submit()
            RemoteCommand.Back -> finish()
            else -> return
        }
        render()
    }

    /** Checks the password off the main thread: each check derives four PBKDF2 keys. */
    private fun submit() {
        if (busy) return
        if (keypad.isEmpty) {
            message.text = "请输入密码"
            return
        }
        busy = true
        message.text = "正在验证…"
        val password = keypad.text
        Thread {
            val role = App.auth.login(password)
            runOnUiThread {
                busy = false
                if (role == null) {
                    keypad.clear()
                    message.text = "密码错误，请重新输入"
                    render()
                } else {
                    App.state.beginSession(role)
                    startPlayer()
                }
            }
        }.start()
    }

    private fun startPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }
}
