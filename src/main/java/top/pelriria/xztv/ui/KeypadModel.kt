/*
 * An on-screen keyboard model for remote-control input. It keeps a letter pad and a digit pad in
 * one list and filters them by the current pad. It moves focus across rows with the arrow keys and
 * holds a length-capped input buffer. Both press and typeChar feed into append, which enforces the
 * cap, and only the login key or a newline returns true. Changing the pad resets focusIndex to 0,
 * so any index taken from keys is only valid for the pad that was current at the time.
 */
package top.pelriria.xztv.ui

/** 软键盘导航模型：两套面板（abc=全键盘 / 123=数字小键盘）+ 焦点移动 + 输入。 */
class KeypadModel(val columnsBase: Int = 10) {
    /**
     * Plain character keys leave action empty and are typed by their label; span is a width in
     * layout columns.
     */
    data class Key(val label: String, val action: String = "", val span: Int = 1, val row: Int = 0, val pad: String = PAD_ABC)

    companion object {
        const val MAX_LENGTH = 32
        const val DIGIT_COLUMNS = 7
        const val PAD_ABC = "abc"
        const val PAD_123 = "123"
        const val ACTION_TO_DIGITS = "123"
        const val ACTION_TO_LETTERS = "ABC"
        const val ACTION_SHIFT = "大小写"
        const val ACTION_BACKSPACE = "退格"
        const val ACTION_CLEAR = "清空"
        const val ACTION_SPACE = "空格"
        const val ACTION_LOGIN = "登录"

        /** 字母全键盘：数字行 + QWERTY 三行 + 底部修饰行。 */
        fun abcKeys(): List<Key> = buildList {
            "1234567890".forEach { add(Key(it.toString(), row = 0)) }
            "qwertyuiop".forEach { add(Key(it.toString(), row = 1)) }
            add(Key(ACTION_TO_DIGITS, ACTION_TO_DIGITS, row = 2))
            "asdfghjkl".forEach { add(Key(it.toString(), row = 2)) }
            add(Key(ACTION_SHIFT, ACTION_SHIFT, row = 3))
            "zxcvbnm".forEach { add(Key(it.toString(), row = 3)) }
            // In each letter row the spans add up to 10, the default columnsBase: here 1 for
            // shift, plus 7 letters, plus 2 for backspace.
            add(Key(ACTION_BACKSPACE, ACTION_BACKSPACE, row = 3, span = 2))
            add(Key(ACTION_SPACE, ACTION_SPACE, row = 4, span = 7))
            add(Key(ACTION_LOGIN, ACTION_LOGIN, row = 4, span = 3))
        }

        /** 数字小键盘：1-9 每行三个，行尾依次为退格/清空/ABC，底行为 0 与登录。 */
        fun digitKeys(): List<Key> = buildList {
            // i / 3 puts the digits three per row in rows 0 to 2; each row spans 3×2 + 1 = 7 =
            // DIGIT_COLUMNS, and the bottom row is 5 + 2.
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9").forEachIndexed { i, d ->
                add(Key(d, row = i / 3, pad = PAD_123, span = 2))
            }
            add(Key(ACTION_BACKSPACE, ACTION_BACKSPACE, row = 0, pad = PAD_123, span = 1))
            add(Key(ACTION_CLEAR, ACTION_CLEAR, row = 1, pad = PAD_123, span = 1))
            add(Key(ACTION_TO_LETTERS, ACTION_TO_LETTERS, row = 2, pad = PAD_123, span = 1))
            add(Key("0", row = 3, pad = PAD_123, span = 5))
            add(Key(ACTION_LOGIN, ACTION_LOGIN, row = 3, pad = PAD_123, span = 2))
        }

        fun defaultKeys(): List<Key> = abcKeys()
    }

    /**
     * keys is re-filtered on every read, so all indices refer to positions inside the current
     * pad's list.
     */
    private val allKeys: List<Key> = abcKeys() + digitKeys()
    val keys: List<Key> get() = allKeys.filter { it.pad == pad }
    val columns: Int get() = if (pad == PAD_123) DIGIT_COLUMNS else columnsBase

    /** 仅接受 abc / 123；切换面板时焦点回到首键。 */
    var pad: String = PAD_ABC
        set(target) {
            // Unknown targets are ignored, and reassigning the current pad keeps the focus where
            // it is.
            if (target != PAD_ABC && target != PAD_123) return
            if (field == target) return
            field = target
            focusIndex = 0
        }
    @get:JvmName("isShift")
    var shift = false
        private set
    var focusIndex = 0
        private set

    fun keysOfRow(row: Int): List<Key> = keys.filter { it.row == row }
    fun rows(): Int = (keys.maxOfOrNull { it.row } ?: 0) + 1

    // ── 输入内容 ──────────────────────────────────────────
    private val typed = StringBuilder()
    private var maxLength = MAX_LENGTH

    val text: String get() = typed.toString()
    val length: Int get() = typed.length
    val isEmpty: Boolean get() = typed.isEmpty()
    fun display(): String = typed.toString()
    fun masked(): String = "●".repeat(typed.length)

    fun keyAt(index: Int): Key? = keys.getOrNull(index)
    fun focusedKey(): Key? = keyAt(focusIndex)
    fun indexOfAction(action: String): Int = keys.indexOfFirst { it.action == action }

    /** 方向移动焦点：dx 横向、dy 纵向。 */
    fun move(dx: Int, dy: Int) {
        if (keys.isEmpty()) return
        // Indexing is safe because focusIndex is only set to an index within the current keys.
        val cur = keys[focusIndex]
        // A horizontal move stops at the row's edges without wrapping; if dx and dy are both
        // nonzero, dy is ignored.
        if (dx != 0) {
            val row = keysOfRow(cur.row)
            val i = row.indexOf(cur)
            val ni = i + dx
            if (ni in row.indices) focusIndex = keys.indexOf(row[ni])
            return
        }
        if (dy != 0) {
            val nr = cur.row + dy
            // Moving off the top or bottom wraps to the first key of the opposite edge row, not to
            // the matching column.
            if (nr !in 0 until rows()) {
                val wrap = if (dy < 0) rows() - 1 else 0
                focusIndex = keys.indexOf(keysOfRow(wrap).first())
                return
            }
            val curRow = keysOfRow(cur.row)
            val ci = curRow.indexOf(cur)
            // The column is matched by relative key position, not by span. For example, '5' is
            // index 4 of 10, so frac = 4/9 ≈ 0.44; moving down to row 4 (2 keys) gives 0.44×1 → 0,
            // which is the space key.
            val frac = if (curRow.size <= 1) 0f else ci.toFloat() / (curRow.size - 1)
            val nextRow = keysOfRow(nr)
            val target = (frac * (nextRow.size - 1)).toInt().coerceIn(0, nextRow.size - 1)
            focusIndex = keys.indexOf(nextRow[target])
        }
    }

    fun focusIndex(index: Int) { if (index in keys.indices) focusIndex = index }
    /** 按动作定位焦点；成功返回 true。 */
    fun focusAction(action: String): Boolean {
        val i = indexOfAction(action)
        if (i < 0) return false
        focusIndex = i
        return true
    }

    /** 触发按键；返回 true 表示触发「登录」。 */
    fun press(index: Int = focusIndex): Boolean =
        keyAt(index)?.let { applyKey(it) } ?: false

    /** 直接输入单个字符；回车返回 true。 */
    fun typeChar(ch: Char): Boolean {
        // Enter counts as login and adds no text.
        if (ch == '\n' || ch == '\r') return true
        // Accepts printable ASCII or any non-ASCII character that is not a control character;
        // everything else is dropped.
        val printable = ch in ' '..'~' || (ch.code > 127 && !ch.isISOControl())
        // Shift turns typed letters to capitals, as it does the letter keys pressed through
        // applyKey.
        if (printable) append((if (shift) ch.uppercaseChar() else ch).toString())
        return false
    }

    private fun applyKey(key: Key): Boolean {
        when (key.action) {
            ACTION_BACKSPACE -> { if (typed.isNotEmpty()) typed.setLength(typed.length - 1); return false }
            ACTION_CLEAR -> { typed.setLength(0); return false }
            ACTION_SPACE -> { append(" "); return false }
            ACTION_SHIFT -> { shift = !shift; return false }
            ACTION_TO_DIGITS -> { pad = PAD_123; return false }
            ACTION_TO_LETTERS -> { pad = PAD_ABC; return false }
            "占位" -> return false
            ACTION_LOGIN -> return true
            else -> {
                append(key.action.ifEmpty { if (shift) key.label.uppercase() else key.label })
                return false
            }
        }
    }

    private fun append(value: String) {
        // Input past maxLength is dropped silently rather than truncated.
        if (value.isEmpty() || typed.length >= maxLength) return
        typed.append(value)
    }

    fun clear() { typed.setLength(0) }
    fun setMaxLength(value: Int) {
        // The limit is at least 1, and lowering it cuts the existing text to fit.
        maxLength = value.coerceAtLeast(1)
        if (typed.length > maxLength) typed.setLength(maxLength)
    }
}
