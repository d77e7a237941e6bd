/*
 * Turns raw key down and up events and periodic ticks into remote commands, tracking one held key,
 * a pending digit string and the time of the last player BACK short press. onKeyDown first settles
 * any key still held, then flushes pending digits and starts tracking the new key. onTick and
 * onKeyUp apply the GestureTiming hold thresholds. onKeyUp then emits a short press unless a long
 * press fired or the dead zone was entered. Digits bypass the held state and accumulate until a
 * non-digit key or a timeout turns them into a channel number. KeyMapper supplies every command
 * according to the current screen.
 */
package top.pelriria.xztv.remote

/**
 * 把按键的按下/松开事件解析为遥控命令：短按、长按（≥1.5s）、倍长按（≥3s）、
 * 数字选台以及播放器上的 BACK 双击退出。
 *  - [onKeyDown]：记录按下；短按在松开时才确定
 *  - [onKeyUp]：确定最终动作
 *  - [onTick]：按住期间检测长按，达到阈值即触发
 *
 * 按住超过 500ms 但未触发长按时进入死区，松开不再发短按命令。
 */
class GestureDetector(
    screen: ScreenKind = ScreenKind.PLAYER,
    private val profile: RemoteProfile = RemoteProfile(),
    /** 数字组合超时 */
    private val digitTimeoutMillis: Long = 1500L,
) {

    private var screen: ScreenKind = screen
    /**
     * -1 means no BACK short press is recorded for the double-click check.
     */
    private var lastBackAt: Long = -1L
    private val digitBuffer = StringBuilder()
    private var digitSince: Long = -1L
    private var held: Held? = null

    private data class Held(
        val keyCode: Int,
        val pressedAt: Long,
        var longFired: Boolean = false,
        var veryLongFired: Boolean = false,
        var deadZone: Boolean = false,
    )

    /** 场景切换时：清掉 held 但保留数字缓存 */
    fun setScreen(screen: ScreenKind) {
        this.screen = screen
        clearHeld()
    }

    fun currentScreen(): ScreenKind = screen

    private fun clearHeld() {
        held = null
    }

    // ─── 事件输入 ───

    /**
     * 按键按下事件；keyCode 为 [KEY_TIMEOUT] 时按数字超时处理。
     * 返回本次产出的命令（没有则为空列表）。
     */
    fun onKeyDown(keyCode: Int, now: Long): List<RemoteCommand> {
        val out = mutableListOf<RemoteCommand>()
        if (keyCode == KEY_TIMEOUT) {
            return onTimeout(now)
        }

        // 数字键：立即累积 buffer（不延迟吐字符）
        val digit = KeyCodes.digitOf(keyCode)
        if (digit != null) {
            digitBuffer.append(digit)
            // digitSince tracks the latest digit, so each new digit restarts the timeout in
            // digitsExpired.
            digitSince = now
            // Digits return here without touching held, so a key held during digit entry stays
            // pending.
            out += RemoteCommand.Digit(digit)
            return out
        }

        // A key still held when another key goes down is resolved now, as if it were released at
        // this moment, so it can still emit its short press.
        held?.let { prev ->
            resolveRelease(prev, now, out)
        }
        // Any non-digit key ends digit entry: for example, buffer "12" becomes ChannelNumber(12)
        // before this key's own command.
        flushDigits(out)

        // BACK：上次 BACK 短按后 600ms 内再按则请求退出
        if (keyCode == KeyCodes.BACK && screen == ScreenKind.PLAYER && (now - lastBackAt) < GestureTiming.DOUBLE_CLICK_MILLIS && lastBackAt >= 0) {
            // Reached when BACK arrives within DOUBLE_CLICK_MILLIS of a recorded player BACK short
            // press, for example at 1000 ms and 1400 ms. The second BACK is consumed entirely and
            // the double-click record is reset.
            out += RemoteCommand.RequestExit
            lastBackAt = -1L
            held = null
            return out
        }

        // The short press for this key is decided later, either in onKeyUp or when the next key
        // goes down.
        held = Held(keyCode, now)
        return out
    }

    /**
     * 由宿主定时调用，专门做长按检测。
     */
    fun onTick(now: Long): List<RemoteCommand> {
        val out = mutableListOf<RemoteCommand>()
        val h = held ?: return out
        applyHold(h, now - h.pressedAt, out)
        return out
    }

    /**
     * @param heldMs 按住时长；小于 0 时不做长按判定
     */
    fun onKeyUp(keyCode: Int, now: Long, heldMs: Long = -1): List<RemoteCommand> {
        val out = mutableListOf<RemoteCommand>()
        val h = held ?: return out
        // A release of any key other than the tracked one is ignored and leaves the tracked key
        // pending.
        if (h.keyCode != keyCode) {
            return out
        }

        // Without heldMs, only thresholds already reached through onTick count, because the
        // release time is not used to measure duration.
        if (heldMs >= 0) applyHold(h, heldMs, out)
        resolveRelease(h, now, out)
        return out
    }

    /** 一站式按压（合成的 down+up）。 */
    fun press(keyCode: Int, heldMs: Long, now: Long = 0): List<RemoteCommand> {
        val out = mutableListOf<RemoteCommand>()
        out += onKeyDown(keyCode, now)
        val held = held
        // The synthetic release is sent, heldMs after now, only when the down was tracked, that
        // is, not a digit and not a double-click exit.
        if (held != null && held.keyCode == keyCode) {
            out += onKeyUp(keyCode, now + heldMs, heldMs)
        }
        return out
    }

    /** 供外部超时触发 digit buffer 结算。 */
    fun onTimeout(now: Long = 0): List<RemoteCommand> = mutableListOf<RemoteCommand>().also {
        flushDigits(it)
    }

    fun pendingDigits(): String = digitBuffer.toString()

    /** 长按检测：达到阈值即触发，不等松手。 */
    private fun applyHold(h: Held, heldMs: Long, out: MutableList<RemoteCommand>) {
        // 倍长按(≥3s)：优先判定
        if (!h.veryLongFired && heldMs >= GestureTiming.LONG_ADMIN_MILLIS) {
            // If KeyMapper has no very-long command for this key, neither flag is set and the 1.5
            // s check below still applies.
            KeyMapper.veryLongPress(screen, h.keyCode)?.let {
                out += it
                h.veryLongFired = true
                h.longFired = true // 同时拦掉后续 1.5s 长按,避免双触发
            }
        }
        // With heldMs 2000, longFired is set and the long command, if any, is emitted. With 800,
        // the else branch marks the dead zone. Exactly 500 stays eligible for a short press.
        if (!h.longFired && heldMs >= GestureTiming.LONG_MENU_MILLIS) {
            h.longFired = true
            KeyMapper.longPress(screen, h.keyCode)?.let { out += it }
        } else if (heldMs > GestureTiming.SHORT_MAX_MILLIS) {
            // 错过短按窗口 → 锁死，释放时不再触发
            h.deadZone = true
        }
    }

    /** 松手结算：长按/倍长按已触发或处于死区则跳过；否则发短按命令。 */
    private fun resolveRelease(
        h: Held,
        now: Long,
        out: MutableList<RemoteCommand>,
    ) {
        h.apply {
            // This return exits the whole function, so neither a short press nor a BACK timestamp
            // is recorded.
            if (longFired || veryLongFired || deadZone) {
                held = null
                return // 长按/倍长按已触发过，松手不再发命令
            }
        }

        val shortPressCommand = KeyMapper.shortPress(screen, h.keyCode)
        shortPressCommand?.let { out += it }

        // BACK 双击检测：仅播放器上记录 BACK 短按时刻。
        if (h.keyCode == KeyCodes.BACK && screen == ScreenKind.PLAYER) {
            // Only a BACK short press sets this time, so a long-pressed BACK never counts toward a
            // double click.
            lastBackAt = now
        }

        held = null
    }

    /**
     * 把数字 buffer 结算为 ChannelNumber 命令并清空。
     */
    private fun flushDigits(out: MutableList<RemoteCommand>) {
        if (digitBuffer.isEmpty()) return
        val n = digitBuffer.toString().toIntOrNull()
        digitBuffer.setLength(0)
        digitSince = -1L
        // Results that are zero or not a valid Int, such as "00" or a string too long for Int, are
        // dropped without a command, but the buffer is still cleared.
        if (n != null && n > 0) out += RemoteCommand.ChannelNumber(n)
    }

    /** 用于宿主层主动判定缓存是否过期（例如宿主有自己定时器） */
    fun digitsExpired(now: Long): Boolean =
        digitBuffer.isNotEmpty() && digitSince >= 0 && (now - digitSince) >= digitTimeoutMillis

    companion object {
        /**
         * onKeyDown redirects this sentinel keyCode to onTimeout before any digit or held
         * handling.
         */
        const val KEY_TIMEOUT = -1 // 数字超时合成事件 keyCode
    }
}
