/*
 * Holds the Android key code numbers that the remote layer compares against, as plain Int
 * constants, plus a helper that maps a digit key to its value.
 */
package top.pelriria.xztv.remote

/**
 * 遥控器 KEYCODE 引用表，数值与 android.view.KeyEvent 的 KEYCODE_* 一致。
 *
 * 不依赖 android.view.KeyEvent；接入方把 event.keyCode 当作 Int 直接传进来即可。
 */
object KeyCodes {

    /** D-pad 方向 */
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    const val DPAD_CENTER = 23
    const val ENTER = 66
    /** KEYCODE_NUMPAD_ENTER */
    const val NUMPAD_ENTER = 160

    /** 系统返回键 */
    const val BACK = 4
    /** 菜单键 */
    const val MENU = 82
    /** 频道键 */
    const val CHANNEL_UP = 166
    const val CHANNEL_DOWN = 167
    /** 音量键 */
    const val VOLUME_UP = 24
    const val VOLUME_DOWN = 25
    /** 静音键 */
    const val VOLUME_MUTE = 164
    /** 数字键 0-9 */
    const val NUM_0 = 7
    /**
     * digitOf relies on NUM_0 through NUM_9 forming one contiguous range.
     */
    const val NUM_9 = 16

    /** 播放控制 */
    const val MEDIA_PLAY_PAUSE = 85
    const val MEDIA_STOP = 86
    const val MEDIA_NEXT = 87
    const val MEDIA_PREVIOUS = 88

    /** KEYCODE_INFO */
    const val INFO = 165

    /** 色键：红/绿/黄/蓝 */
    const val PROG_RED = 183
    const val PROG_GREEN = 184
    const val PROG_YELLOW = 185
    const val PROG_BLUE = 186

    /**
     * Subtracts NUM_0 from the key code: for example, key code 9 gives digit 2, while any code
     * outside NUM_0..NUM_9 gives null.
     */
    fun digitOf(keyCode: Int): Int? =
        if (keyCode in NUM_0..NUM_9) keyCode - NUM_0 else null
}
