/*
 * Keeps focus and a scrolling window over a row-major grid of itemCount cells, with columns cells
 * per row and visibleRows rows shown at a time. setItems, select and moveBy change focusedIndex
 * and then call ensureVisible. ensureVisible moves windowTop, an item index at the start of a row,
 * so that the focused row is on screen. visibleRange then gives the indices to draw. focusedIndex
 * is -1 only while the grid is empty.
 */
package top.pelriria.xztv.ui

import kotlin.math.max
import kotlin.math.min

class FocusGrid(
    var columns: Int,
    var visibleRows: Int
) {
    var itemCount: Int = 0
        private set
    var focusedIndex: Int = -1
        private set
    var windowTop: Int = 0
        private set

    val focusedRow: Int get() = if (columns <= 0) 0 else focusedIndex / columns
    val focusedColumn: Int get() = if (columns <= 0) 0 else focusedIndex % columns

    /**
     * keepFocus clamps the old focus into the new count. Otherwise focus resets to item 0.
     * windowTop is pulled back into range first, so a shrunk list leaves no empty rows at the top
     * of the window.
     */
    fun setItems(count: Int, keepFocus: Boolean = true) {
        itemCount = count
        if (count <= 0) {
            focusedIndex = -1
            windowTop = 0
            return
        }
        focusedIndex = when {
            !keepFocus -> 0
            focusedIndex < 0 -> 0
            focusedIndex > count - 1 -> count - 1
            else -> focusedIndex
        }
        if (windowTop > maxWindowTop()) windowTop = maxWindowTop()
        if (windowTop < 0) windowTop = 0
        ensureVisible()
    }

    fun select(index: Int) {
        if (itemCount <= 0) {
            focusedIndex = -1
            return
        }
        focusedIndex = index.coerceIn(0, itemCount - 1)
        ensureVisible()
    }

    /**
     * The vertical step runs before the horizontal one. Stepping into a short last row lands on
     * the last item: 10 items, 4 columns, focus 7 moving down targets index 11, which clamps to 9.
     * Horizontal steps stop at row edges without wrapping.
     */
    fun moveBy(dx: Int, dy: Int): Boolean {
        if (itemCount <= 0 || columns <= 0) return false
        val oldIndex = focusedIndex
        if (dy != 0) {
            val targetRow = focusedRow + dy
            // Vertical movement wraps between the first and last row
            val clampedRow = when {
                targetRow < 0 -> lastRow()
                targetRow > lastRow() -> 0
                else -> targetRow
            }
            val sameColumn = clampedRow * columns + focusedColumn
            focusedIndex = sameColumn.coerceAtMost(itemCount - 1)
        }
        if (dx != 0) {
            val targetColumn = focusedColumn + dx
            if (targetColumn in 0 until columns) {
                val next = focusedIndex + dx
                if (next in 0 until itemCount) focusedIndex = next
            }
        }
        ensureVisible()
        return focusedIndex != oldIndex
    }

    fun moveUp(): Boolean = moveBy(0, -1)
    fun moveDown(): Boolean = moveBy(0, 1)
    fun moveLeft(): Boolean = moveBy(-1, 0)
    fun moveRight(): Boolean = moveBy(1, 0)

    fun visibleRange(): IntRange {
        if (itemCount <= 0) return IntRange.EMPTY
        val start = windowTop.coerceIn(0, maxWindowTop())
        val end = min(itemCount, start + visibleRows * columns)
        return start until end
    }

    private fun lastRow(): Int = if (itemCount <= 0 || columns <= 0) 0 else (itemCount - 1) / columns

    /**
     * Example: 10 items, 4 columns and 2 visible rows make 3 rows, so the maximum is max(0, 1) * 4
     * = 4.
     */
    private fun maxWindowTop(): Int {
        if (columns <= 0 || visibleRows <= 0) return 0
        val rows = (itemCount + columns - 1) / columns
        return max(0, rows - visibleRows) * columns
    }

    private fun ensureVisible() {
        if (itemCount <= 0 || columns <= 0 || visibleRows <= 0) {
            windowTop = 0
            return
        }
        val row = focusedRow
        val topRow = windowTop / columns
        val bottomRow = topRow + visibleRows - 1
        // Scrolling up puts the focused row at the top of the window, and scrolling down puts it
        // at the bottom.
        when {
            row < topRow -> windowTop = (row * columns).coerceAtLeast(0)
            row > bottomRow -> windowTop = ((row - visibleRows + 1) * columns).coerceAtMost(maxWindowTop())
            else -> windowTop = windowTop.coerceIn(0, maxWindowTop())
        }
    }
}
