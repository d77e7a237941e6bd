/*
 * Draws a scrollable list of titled sections of text rows directly on a canvas and tracks one
 * focused row (section, item) plus at most one chosen item per section. Focus moves through
 * moveItem and moveSection, which clamp the indexes, scroll with ensureVisible, report through
 * onFocusChanged and redraw, while pick stores the choice and reports it through onPick. Touch
 * input turns a y position into a flat row index counted across all sections, and applyHit,
 * labelAt and sectionAt map that index back. The same layout numbers (padding, title band, row
 * height, a 10dp gap after each section) are repeated in onDraw, contentHeight, ensureVisible and
 * hitTest, so they must change together.
 */
package top.pelriria.xztv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import top.pelriria.xztv.R
import top.pelriria.xztv.core.Channel

class SettingsPanelView(context: Context) : View(context) {

    data class Section(val title: String, val items: List<String>)

    var sections: List<Section> = emptyList()
        set(value) {
            field = value
            /**
             * With an empty list both focus indexes end at 0; with 2 sections and focusedSection 3
             * the focus moves to section 1, and the item index is then clamped to that section's
             * last row.
             */
            if (focusedSection >= value.size) focusedSection = (value.size - 1).coerceAtLeast(0)
            focusedItem = focusedItem.coerceIn(0, ((value.getOrNull(focusedSection)?.items?.size ?: 1) - 1).coerceAtLeast(0))
            /**
             * The scroll resets to the top, but the selected map is left as it is.
             */
            scrollY = 0f
            invalidate()
        }
    /**
     * Keys are section indexes and values are item indexes; a section with no entry draws no dot,
     * though selectedLabel then reports its first item.
     */
    var selected: MutableMap<Int, Int> = mutableMapOf()

    var focusedSection: Int = 0
        private set
    var focusedItem: Int = 0
        private set

    var onPick: ((section: Int, item: Int, label: String) -> Unit)? = null
    var onFocusChanged: ((section: Int, item: Int, label: String) -> Unit)? = null

    var currentChannel: Channel? = null

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density
    private val titleHeight = dp(40f)
    private val itemHeight = dp(46f)
    private val padding = dp(12f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val itemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textSize = dp(15f)
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = dp(14f)
        letterSpacing = 0.06f
    }

    private val colorBg = color(R.color.xztv_panel)
    private val colorAccent = color(R.color.xztv_accent)
    private val colorAccentDim = color(R.color.xztv_accent_dim)
    private val colorText = color(R.color.xztv_text)
    private val colorTextDim = color(R.color.xztv_text_dim)
    private val colorStrong = color(R.color.xztv_text_strong)
    private val colorDivider = color(R.color.xztv_divider)

    private var scrollY = 0f
    private val pill = RectF()
    private val rowRect = RectF()

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Each section adds its title band, its rows and a 10dp gap, without the top padding; two
     * sections of 3 rows give 2 × (40 + 3 × 46 + 10) = 376dp.
     */
    private fun contentHeight(): Float {
        var h = 0f
        for (sec in sections) {
            h += titleHeight + sec.items.size * itemHeight + dp(10f)
        }
        return h
    }

    /**
     * Takes whatever size the parent offers in any mode, so the content never sizes the view, and
     * scrolling handles any overflow.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // background
        paint.color = colorBg
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // left accent strip
        paint.color = colorAccentDim
        canvas.drawRect(0f, 0f, dp(2f), height.toFloat(), paint)

        canvas.save()
        // The clip covers only the rows and is undone by restore below, so the scrollbar is drawn
        // after it without a clip.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        // Rows start one padding below the top, shifted up by the scroll offset; rows outside the
        // view are still drawn but clipped.
        var y = padding - scrollY
        sections.forEachIndexed { si, sec ->
            // title
            titlePaint.color = if (si == focusedSection) colorAccent else colorTextDim
            canvas.drawText(sec.title, padding, y + titleHeight - dp(12f), titlePaint)
            paint.color = colorDivider
            canvas.drawRect(padding, y + titleHeight - dp(4f), width - padding, y + titleHeight - dp(3f), paint)
            y += titleHeight
            sec.items.forEachIndexed { ii, label ->
                val focused = (si == focusedSection && ii == focusedItem)
                val chosen = (selected[si] == ii)
                if (focused) {
                    pill.set(padding * 0.6f, y + dp(3f), width - padding * 0.6f, y + itemHeight - dp(3f))
                    paint.color = accentSoft()
                    canvas.drawRoundRect(pill, dp(8f), dp(8f), paint)
                    // left accent bar
                    paint.color = colorAccent
                    canvas.drawRoundRect(RectF(pill.left, pill.top, pill.left + dp(3f), pill.bottom), dp(2f), dp(2f), paint)
                }
                itemPaint.textSize = dp(15f)
                // Focus outranks choice for the text colour, while the chosen dot is still drawn
                // on a focused row.
                itemPaint.color = when {
                    focused -> colorStrong
                    chosen -> colorText
                    else -> colorTextDim
                }
                // Placing the baseline 5dp below the row's middle roughly centres the 15dp text
                // vertically.
                canvas.drawText(label, padding + dp(10f), y + itemHeight / 2f + dp(5f), itemPaint)
                if (chosen) {
                    paint.color = colorAccent
                    canvas.drawCircle(width - padding - dp(10f), y + itemHeight / 2f, dp(4f), paint)
                }
                y += itemHeight
            }
            y += dp(10f)
        }
        canvas.restore()

        // scrollbar
        val contentH = contentHeight()
        // The bar shows only when content is taller than the view; with height 500 and content
        // 1000 it is 250 tall, maxScroll is 500, and scrollY 250 puts its top at 0.5 × 250 = 125.
        if (contentH > height) {
            val ratio = height / contentH
            val barH = height * ratio
            val maxScroll = contentH - height
            val t = if (maxScroll <= 0) 0f else scrollY / maxScroll
            val top = t * (height - barH)
            paint.color = colorAccentDim
            canvas.drawRoundRect(RectF(width - dp(4f), top, width - dp(2f), top + barH), dp(1f), dp(1f), paint)
        }
    }

    private fun accentSoft(): Int {
        // Keeps the accent hue at alpha 150 out of 255 so the focus pill stays lighter than the
        // accent bar.
        return Color.argb(150, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent))
    }

    /**
     * Steps only one boundary: from item 0 of section 1 a delta of -1 goes to section 0's last
     * item, and any delta past a section's end lands on item 0 of the next one instead of going
     * further.
     */
    fun moveItem(delta: Int) {
        if (sections.isEmpty()) return
        // crosses section boundaries, wrapping around at the first and last section
        var s = focusedSection
        var i = focusedItem + delta
        if (i < 0) {
            s -= 1
            if (s < 0) { s = sections.size - 1; i = sections[s].items.size - 1 } else { i = sections[s].items.size - 1 }
        } else if (i >= sections[s].items.size) {
            s += 1
            if (s >= sections.size) { s = 0; i = 0 } else { i = 0 }
        }
        // These final clamps cover empty sections, where the last-item index above comes out as
        // -1.
        focusedSection = s.coerceIn(0, sections.size - 1)
        focusedItem = i.coerceIn(0, (sections[focusedSection].items.size - 1).coerceAtLeast(0))
        ensureVisible()
        notifyFocus()
        invalidate()
    }

    fun moveSection(delta: Int) {
        if (sections.isEmpty()) return
        // Adding the size first keeps the result non-negative for backward moves; section 0 of 3
        // with delta -1 gives (0 - 1 + 3) % 3 = 2.
        focusedSection = (focusedSection + delta + sections.size) % sections.size
        focusedItem = focusedItem.coerceIn(0, (sections[focusedSection].items.size - 1).coerceAtLeast(0))
        ensureVisible()
        notifyFocus()
        invalidate()
    }

    /**
     * Does nothing when the focused section has no rows. The selection is stored before onPick
     * runs, so the callback already sees it through selectedLabel.
     */
    fun pick() {
        val sec = sections.getOrNull(focusedSection) ?: return
        val label = sec.items.getOrNull(focusedItem) ?: return
        selected[focusedSection] = focusedItem
        invalidate()
        onPick?.invoke(focusedSection, focusedItem, label)
    }

    /**
     * Uses the first matching label and does nothing if none matches. Focus follows only within
     * the focused section, with no scroll and no onFocusChanged call.
     */
    fun selectByLabel(sectionIndex: Int, label: String) {
        val sec = sections.getOrNull(sectionIndex) ?: return
        val ii = sec.items.indexOfFirst { it == label }
        if (ii >= 0) { selected[sectionIndex] = ii; if (sectionIndex == focusedSection) focusedItem = ii; invalidate() }
    }

    /**
     * Returns null for an unknown section or an empty one.
     */
    fun selectedLabel(sectionIndex: Int): String? {
        val sec = sections.getOrNull(sectionIndex) ?: return null
        val idx = selected[sectionIndex] ?: 0
        return sec.items.getOrNull(idx)
    }

    private fun notifyFocus() {
        val sec = sections.getOrNull(focusedSection) ?: return
        val label = sec.items.getOrNull(focusedItem) ?: return
        onFocusChanged?.invoke(focusedSection, focusedItem, label)
    }

    /**
     * Computes the focused row's top in content coordinates using the layout onDraw uses, then
     * scrolls just enough to keep the row one padding inside the view. The final clamp depends on
     * the view's height.
     */
    private fun ensureVisible() {
        var y = padding
        for (s in 0 until focusedSection) y += titleHeight + sections[s].items.size * itemHeight + dp(10f)
        y += titleHeight + focusedItem * itemHeight
        val top = y
        val bot = y + itemHeight
        if (top < scrollY + padding) scrollY = (top - padding).coerceAtLeast(0f)
        else if (bot > scrollY + height - padding) scrollY = (bot - height + padding)
        val maxScroll = (contentHeight() - height).coerceAtLeast(0f)
        scrollY = scrollY.coerceIn(0f, maxScroll)
    }

    /**
     * Reset on every move step while dragging, so each move scrolls only by the distance since the
     * last one; a drag also clears downIndex, so its release picks nothing.
     */
    private var downY = 0f
    private var downIndex = -1

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y; downIndex = hitTest(event.y); return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement under 18dp is ignored as jitter; moving the finger up makes downY - y
                // positive, which raises the scroll.
                if (kotlin.math.abs(event.y - downY) > dp(18f)) {
                    scrollY = (scrollY + (downY - event.y)).coerceIn(0f, (contentHeight() - height).coerceAtLeast(0f))
                    downY = event.y
                    downIndex = -1
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A tap counts only when it lands within 18dp of the last anchor and on the same
                // row as the touch-down, with no drag between. It sets focus and picks without
                // scrolling or calling onFocusChanged.
                if (kotlin.math.abs(event.y - downY) < dp(18f)) {
                    val idx = hitTest(event.y)
                    if (idx >= 0 && idx == downIndex) { applyHit(idx); pick() }
                } else {
                    scrollY = (scrollY + (downY - event.y)).coerceIn(0f, (contentHeight() - height).coerceAtLeast(0f))
                    downY = event.y; invalidate()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Counts rows across sections in order, skipping title bands and gaps. Titles, gaps, padding
     * and space past the end return -1; with sections of 2 and 3 rows, flat index 3 is section 1,
     * item 1.
     */
    private fun hitTest(y: Float): Int {
        var cy = padding - scrollY
        var flatIdx = 0
        for (sec in sections) {
            cy += titleHeight
            for (item in sec.items) {
                if (y >= cy && y < cy + itemHeight) return flatIdx
                flatIdx += 1
                cy += itemHeight
            }
            cy += dp(10f)
        }
        return -1
    }

    /**
     * An index beyond the last row matches no section and leaves the focus unchanged.
     */
    private fun applyHit(flatIdx: Int) {
        var f = flatIdx
        sections.forEachIndexed { si, sec ->
            if (f < sec.items.size) { focusedSection = si; focusedItem = f; return }
            f -= sec.items.size
        }
    }

    /**
     * Uses the same flat numbering as hitTest and returns null past the last row.
     */
    fun labelAt(flatIdx: Int): String? {
        var f = flatIdx
        for (sec in sections) {
            if (f < sec.items.size) return sec.items[f]
            f -= sec.items.size
        }
        return null
    }

    /**
     * Uses the same flat numbering as labelAt and returns -1 past the last row.
     */
    fun sectionAt(flatIdx: Int): Int {
        var f = flatIdx
        sections.forEachIndexed { si, sec ->
            if (f < sec.items.size) return si
            f -= sec.items.size
        }
        return -1
    }
}
