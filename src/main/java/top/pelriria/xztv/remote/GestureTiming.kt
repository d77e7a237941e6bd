package top.pelriria.xztv.remote

/**
 * 手势时长阈值: 500ms 短按上限、1.5s 长按、≥3s 倍长按、600ms 双击窗口。
 */
object GestureTiming {

    /** 短按上限:≤500ms 才派发短按命令(超出进死区不发命令)。 */
    const val SHORT_MAX_MILLIS = 500L

    /** 长按触发起点。 */
    const val LONG_MENU_MILLIS = 1500L

    /** 倍长按起点。 */
    const val LONG_ADMIN_MILLIS = 3000L

    /** 双击窗口。 */
    const val DOUBLE_CLICK_MILLIS = 600L

    /** (500, 1500ms) 死区:已错过短按窗口、未到长按起点,释放不发命令。 */
    fun isDeadZone(heldMs: Long): Boolean = heldMs in (SHORT_MAX_MILLIS + 1)..<LONG_MENU_MILLIS
}
