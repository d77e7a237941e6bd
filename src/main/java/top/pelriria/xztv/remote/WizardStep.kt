/*
 * Ties each step of the key-setup wizard to the Android key code it expects, and fromKeyCode maps
 * a pressed key back to its step.
 */
package top.pelriria.xztv.remote

import android.view.KeyEvent

/** 按键定制向导的一步:要求用户按下的键码及其提示文字 */
enum class WizardStep(val keyCode: Int, val label: String) {
    UP(KeyEvent.KEYCODE_DPAD_UP, "上"),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN, "下"),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT, "左"),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT, "右"),
    /**
     * OK expects the D-pad centre key, so Enter finds no step.
     */
    OK(KeyEvent.KEYCODE_DPAD_CENTER, "确定"),
    BACK(KeyEvent.KEYCODE_BACK, "返回"),
    ;

    companion object {
        /** 按键码找对应的步骤,没有则返回 null */
        fun fromKeyCode(keyCode: Int): WizardStep? = entries.find { it.keyCode == keyCode }
    }
}
