/*
 * Draws a bottom panel in three columns: a group sidebar, the channels of the selected group, and
 * an EPG column. It turns key calls and touches into focus changes. Assigning `channels` rebuilds
 * the group list and a ChannelPanelModel. Most navigation methods call that model and then copy
 * its group, channel and level back through syncFromModel, which also scrolls and redraws.
 * moveSelection and touch dragging change selectedIndex directly and pass it on to the model.
 * onSizeChanged recomputes the column and row sizes, which both the draw helpers and handleTap
 * read, so drawn rows and hit areas line up.
 */
package top.pelriria.xztv.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import top.pelriria.xztv.R
import top.pelriria.xztv.core.Channel
import top.pelriria.xztv.core.EpgParser
import top.pelriria.xztv.core.Role

/**
 * 底部「滚动切频道」面板：分组侧栏 / 频道列表 / EPG 竖栏（由左到右）。
 *
 * 焦点层级：LEVEL_GROUP（左分类）→ LEVEL_CHANNEL（频道列表）→ LEVEL_PROGRAM（节目单）。
 */
class ChannelPanelView(context: Context) : View(context) {

    companion object {
        const val LEVEL_GROUP = 0
        const val LEVEL_CHANNEL = 1
        const val LEVEL_PROGRAM = 2
        const val LIVE_GROUP = "直播"
    }

    /**
     * dp scales by screen density. dpInt truncates toward zero, so at density 1.5, dpInt(7) gives
     * 10.5 → 10.
     */
    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density
    private fun dpInt(v: Int) = (v * density).toInt()

    // 布局尺寸（onSizeChanged 按视图宽高重算）
    private var sidebarWidth = dp(150f)
    /**
     * These are starting sizes only; the first onSizeChanged replaces them.
     */
    private var listWidth = dp(330f)
    private var epgWidth = dp(64f)
    private var rowHeight = dp(46f)
    private var groupHeight = dp(48f)
    /**
     * Holds the raw view width, while onDraw uses the panelWidth() sum of the three columns. The
     * sum can exceed the view width when the minimum sizes in onSizeChanged apply.
     */
    private var panelWidth = 0f

    /**
     * The paints are shared and changed by every draw step, so each step sets size, colour and
     * alignment before drawing. textPaint is set back to LEFT after right- or centre-aligned text.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    private val boldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    private val verticalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    // 颜色
    private val colorBg = color(R.color.xztv_panel)
    private val colorSidebar = color(R.color.xztv_sidebar)
    private val colorDivider = color(R.color.xztv_divider)
    private val colorAccent = color(R.color.xztv_accent)
    private val colorAccentDim = color(R.color.xztv_accent_dim)
    private val colorText = color(R.color.xztv_text)
    private val colorTextDim = color(R.color.xztv_text_dim)
    private val colorTextStrong = color(R.color.xztv_text_strong)
    /**
     * These getters rebuild the colour on each read. colorSelStrong (alpha 150) fills the focused
     * channel row and the current programme row. colorSelSoft (alpha 70) fills a selected row
     * without focus and tints the EPG column at the programme level.
     */
    private val colorSelStrong get() = Color.argb(150, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent))
    private val colorSelSoft get() = Color.argb(70, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent))
    // 分组侧栏焦点态：由强调色提亮得到的高亮底色
    private val colorGroupFocus get() = Color.argb(240, (Color.red(colorAccent) * 0.55f + 90).toInt().coerceAtMost(255), (Color.green(colorAccent) * 0.62f + 80).toInt().coerceAtMost(255), (Color.blue(colorAccent) * 0.72f + 70).toInt().coerceAtMost(255))
    /**
     * Plain accent at alpha 150, used when the group is selected but focus is elsewhere. The
     * brighter focus colour above maps each channel to c*k+offset, capped at 255; for example, red
     * 200 → 200*0.55+90 = 200.
     */
    private val colorGroupFocusDim get() = Color.argb(150, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent))
    /**
     * One rectangle reused for every rounded highlight, so each use sets all four edges before
     * drawing.
     */
    private val pill = RectF()

    /**
     * buildGroups must run before rebuildFocusModel because the model's lambdas read groupNames.
     * The new model opens at the old selectedIndex, and clamp then fits the index to the current
     * group.
     */
    var channels: List<Channel> = emptyList()
        set(value) { field = value; buildGroups(); rebuildFocusModel(); clamp(); invalidate() }
    var groupNames: List<String> = emptyList()
        private set
    /** 顶层焦点 */
    var level = LEVEL_CHANNEL                       // 默认中间层（频道列表）
        private set
    /**
     * Both indexes are copied from the focus model by syncFromModel. selectedIndex counts within
     * the filtered list of the selected group, not within channels.
     */
    var selectedGroup = 0                           // 分组侧栏选中（模型维护）
        private set
    var selectedIndex = 0                           // 频道列表选中（模型维护，组内下标）
        private set
    /**
     * Index of the first channel row drawn. It is kept by ensureVisible and reset to 0 when the
     * group changes.
     */
    private var scrollTop = 0
    /** 分组变化回调 */
    var onGroupChanged: ((String) -> Unit)? = null
    /** EPG 频道台标位图（可能为空） */
    var logo: Bitmap? = null
        set(value) { field = value; invalidate() }
    /**
     * A new schedule restarts the programme list at its first row through the programScroll
     * setter.
     */
    var schedule: EpgParser.Schedule? = null
        set(value) { field = value; programScroll = 0; invalidate() }
    /** 节目单自身滚动偏移（层三操作） */
    var programScroll = 0
        set(value) { field = value.coerceAtLeast(0); invalidate() }
    /**
     * Clamps to 0..n-1 and returns whether the offset moved. With n=5 and programScroll=4, a delta
     * of +1 stays at 4 and returns false. The last programme can scroll up until it is the only
     * row shown.
     */
    fun moveProgramScroll(delta: Int): Boolean {
        val n = schedule?.programs?.size ?: 0
        if (n == 0) return false
        val old = programScroll
        programScroll = (programScroll + delta).coerceIn(0, (n - 1).coerceAtLeast(0))
        return programScroll != old
    }
    /** 当前正在播放的频道名 */
    var playingChannel: String? = null
        set(value) { field = value; invalidate() }
    /**
     * Called by playSelected and by a tap on a channel row.
     */
    var onPlay: ((Channel) -> Unit)? = null
    /** 收藏/取消收藏频道的回调 */
    var onFavoriteToggle: ((Channel) -> Unit)? = null
    /** 当前用户角色 */
    var role: Role = Role.NORMAL
        set(value) { field = value; invalidate() }

    /** 焦点导航模型。 */
    private var focusModel: ChannelPanelModel? = null

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Example at density 2 with w=1000 and h=600: epgWidth = max(120, 96dp) = 120; sidebarWidth =
     * 880*0.40 = 352; listWidth = 528; rowHeight = max(45, 80) = 80, so the minimum wins.
     * scrollTop is not rechecked here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        panelWidth = w.toFloat()
        // EPG 收窄（普通视图只示意「节目信息」），剩下的大方宽度分给分类+频道。
        epgWidth = (w * 0.12f).coerceAtLeast(dp(48f))
        sidebarWidth = ((w - epgWidth) * 0.40f).coerceAtLeast(dp(120f))
        listWidth = (w - epgWidth - sidebarWidth).coerceAtLeast(dp(180f))
        rowHeight = (h * 0.075f).coerceAtLeast(dp(40f))
        groupHeight = (h * 0.078f).coerceAtLeast(dp(42f))
    }

    /**
     * Uses the size part of each spec whatever its mode, so the view takes exactly the space the
     * parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    /**
     * distinct keeps first-seen order, so groups appear in the order channels list them. An
     * out-of-range selection falls back to the first group.
     */
    private fun buildGroups() {
        groupNames = channels.map { it.group }.distinct()
        if (selectedGroup >= groupNames.size) selectedGroup = 0
    }

    /**
     * Filters the full channel list on every call. A group index with no name yields an empty
     * list.
     */
    private fun currentChannels(): List<Channel> =
        channelsForGroup(groupNames.getOrNull(selectedGroup))

    /**
     * scrollTop is reset only when the index lands on 0; other positions are left to
     * ensureVisible.
     */
    private fun clamp() {
        val list = currentChannels()
        selectedIndex = if (list.isEmpty()) 0 else selectedIndex.coerceIn(0, list.size - 1)
        if (selectedIndex == 0) scrollTop = 0
    }

    /**
     * With a focus model, the raw index goes to the model and its group, channel and level are
     * copied back. Without one, the index is clamped and the channel reset to 0. notify=false
     * changes the group without calling onGroupChanged.
     */
    fun setGroup(index: Int, notify: Boolean = true) {
        if (groupNames.isEmpty()) return
        val m = focusModel
        if (m != null) {
            m.setGroup(index)
            selectedGroup = m.selectedGroup
            selectedIndex = m.selectedChannel
            level = m.level
        } else {
            selectedGroup = index.coerceIn(0, groupNames.size - 1)
            selectedIndex = 0
        }
        scrollTop = 0
        if (notify) onGroupChanged?.invoke(groupNames[selectedGroup])
        invalidate()
    }

    /**
     * Without a focus model this does not wrap: from group 0, a delta of -1 stays at 0.
     */
    fun moveGroup(delta: Int) = setGroup(selectedGroup + delta)
    fun currentChannelsNotEmpty(): Boolean = currentChannels().isNotEmpty()
    fun currentGroupName(): String = groupNames.getOrNull(selectedGroup) ?: ""
    /**
     * Wraps past either end to the other end, not by modulo. With 5 channels, index 4 +1 → 0, and
     * index 1 −3 → 4. Returns false when the list is empty or has one channel.
     */
    fun moveSelection(delta: Int): Boolean {
        val list = currentChannels()
        if (list.isEmpty()) return false
        val old = selectedIndex
        var next = selectedIndex + delta
        if (next < 0) next = list.size - 1
        if (next >= list.size) next = 0
        selectedIndex = next
        focusModel?.setChannel(selectedIndex)
        ensureVisible()
        invalidate()
        return selectedIndex != old
    }

    /**
     * Text depends only on level and the current group name.
     */
    fun levelHint(): String = when (level) {
        LEVEL_GROUP -> "一级 · 分类（上下换分组，右键进频道）"
        LEVEL_CHANNEL -> "二级 · 频道「${currentGroupName()}」（上下选台，确定播放，右键看节目单）"
        else -> "三级 · 节目单（预留，上下滚动，左键返回）"
    }

    /**
     * The lambdas read groupNames and channels when the model calls them, so the model sees the
     * current lists. The group index is kept at 0 or above before open.
     */
    private fun rebuildFocusModel(defaultGroup: Int = selectedGroup) {
        focusModel = ChannelPanelModel(
            { groupNames },
            { gi -> channelsForGroup(groupNames.getOrNull(gi)).size }
        )
        focusModel?.open(defaultGroup.coerceAtLeast(0), selectedIndex)
        syncFromModel()
    }

    /**
     * Matches on the exact group string, so a null name gives an empty list.
     */
    private fun channelsForGroup(name: String?): List<Channel> =
        if (name == null) emptyList() else channels.filter { it.group == name }

    /**
     * Does nothing when no model exists. Otherwise it copies all three focus values, then scrolls
     * the selection into view and redraws.
     */
    private fun syncFromModel() {
        val m = focusModel ?: return
        selectedGroup = m.selectedGroup
        selectedIndex = m.selectedChannel
        level = m.level
        ensureVisible()
        invalidate()
    }

    /** 层内上下移动；换组时通知分组回调，返回焦点是否有变化。 */
    fun moveVertical(delta: Int): Boolean {
        // The group callback runs before syncFromModel, so inside it selectedGroup still holds the
        // previous group.
        val m = focusModel ?: return false
        val changed = m.moveVertical(delta)
        if (changed) {
            val gi = m.selectedGroup
            if (gi != selectedGroup) onGroupChanged?.invoke(groupNames.getOrNull(gi) ?: "")
            syncFromModel()
        }
        return changed
    }

    /** 切换焦点层级（分组侧栏 ↔ 频道列表）。 */
    fun switchLevel(toChannelLevel: Boolean): Boolean {
        // Fields change only when the model reports a change.
        val m = focusModel ?: return false
        val ok = m.switchLevel(toChannelLevel)
        if (ok) syncFromModel()
        return ok
    }

    /** 把焦点定位到指定频道。 */
    fun selectChannel(channelName: String?): Boolean {
        // Finds the first channel with this name and its position inside its group. Any miss
        // returns false and leaves focus unchanged. A fresh model replaces the old one.
        if (channelName == null) return false
        val ch = channels.firstOrNull { it.name == channelName } ?: return false
        val g = groupNames.indexOf(ch.group)
        if (g < 0) return false
        val ci = channelsForGroup(ch.group).indexOfFirst { it.name == channelName }
        if (ci < 0) return false
        val m = ChannelPanelModel(
            { groupNames },
            { gi -> channelsForGroup(groupNames.getOrNull(gi)).size }
        )
        m.open(g, ci)
        focusModel = m
        syncFromModel()
        // Resetting then rechecking scroll makes the result independent of the old scroll. With
        // index 20 and 8 visible rows, scrollTop becomes 13, so the channel is the last visible
        // row.
        scrollTop = 0
        ensureVisible()
        invalidate()
        return true
    }

    /**
     * Null when the group is empty or the index is past its end.
     */
    fun selectedChannel(): Channel? = currentChannels().getOrNull(selectedIndex)

    fun playSelected() { selectedChannel()?.let { onPlay?.invoke(it) } }

    /**
     * Scrolls just enough to show the selection. With scrollTop 0, 8 visible rows and index 10,
     * scrollTop becomes 3; moving to index 2 then gives scrollTop 2.
     */
    private fun ensureVisible() {
        val visible = visibleRowCount()
        if (selectedIndex < scrollTop) scrollTop = selectedIndex
        if (selectedIndex >= scrollTop + visible) scrollTop = selectedIndex - visible + 1
        scrollTop = scrollTop.coerceAtLeast(0)
    }

    private fun panelWidth(): Float = sidebarWidth + listWidth + epgWidth
    /**
     * The list starts a fixed 56dp below the top and ends 10dp above the bottom. At density 2 and
     * height 600, that is (580−112)/80 = 5.85 → 5 rows. visibleRowCount is never below 1.
     */
    private fun listTop(): Float = dp(56f) // 频道列表标题下方
    private fun listBottom(): Float = (height - dp(10f))
    private fun visibleRowCount(): Int = ((listBottom() - listTop()) / rowHeight).toInt().coerceAtLeast(1)

    /**
     * Backgrounds are painted first and the footer last, so each later layer draws over the
     * earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val panelW = panelWidth()
        paint.color = colorBg
        canvas.drawRect(RectF(0f, 0f, panelW, height.toFloat()), paint)

        // 分组侧栏
        paint.color = colorSidebar
        canvas.drawRect(0f, 0f, sidebarWidth, height.toFloat(), paint)

        // EPG 竖栏背景
        val epgLeft = sidebarWidth + listWidth
        paint.color = colorSidebar
        canvas.drawRect(epgLeft, 0f, panelW, height.toFloat(), paint)
        paint.color = colorAccentDim
        canvas.drawRect(epgLeft, 0f, panelW, dp(42f), paint)

        // 列间分隔
        paint.color = colorDivider
        canvas.drawRect(epgLeft - dp(1f), 0f, epgLeft, height.toFloat(), paint)
        drawSidebar(canvas)
        drawChannelList(canvas, epgLeft)
        drawEpgColumn(canvas, epgLeft)
        drawFooterHint(canvas)
    }

    /**
     * Group rows start 46dp from the top; handleTap uses the same offset and groupHeight to map
     * taps back to groups.
     */
    private fun drawSidebar(canvas: Canvas) {
        // 标题
        textPaint.textSize = dp(15f)
        textPaint.color = colorTextDim
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText("频道分类", dp(14f), dp(30f), textPaint)

        groupNames.forEachIndexed { i, name ->
            val top = dp(46f) + i * groupHeight
            // Returning from the lambda skips this row as a loop continue would. Rows whose top is
            // below the view are not drawn.
            if (top > height) return@forEachIndexed
            val selected = i == selectedGroup
            val groupFocused = selected && level == LEVEL_GROUP
            // The count shown beside the selected group is recounted over all channels on each
            // draw.
            val count = channels.count { it.group == name }
            if (selected) {
                pill.set(dp(8f), top + dp(2f), sidebarWidth - dp(8f), top + groupHeight - dp(2f))
                paint.color = if (groupFocused) colorGroupFocus else colorGroupFocusDim
                canvas.drawRoundRect(pill, dp(16f), dp(16f), paint)
            }
            textPaint.textSize = dp(15f)
            // Unselected groups use the strong colour. A selected group without focus steps down
            // to the normal text colour.
            textPaint.color = when {
                selected && groupFocused -> colorTextStrong
                selected -> colorText
                else -> colorTextStrong
            }
            boldPaint.color = textPaint.color
            boldPaint.textSize = dp(15f)
            val p = if (selected && groupFocused) boldPaint else textPaint
            canvas.drawText(name, dp(16f), top + groupHeight / 2f + dp(5f), p)
            if (selected) {
                // 分组频道数
                textPaint.textSize = dp(11f)
                textPaint.color = colorText
                textPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(count.toString(), sidebarWidth - dp(14f), top + groupHeight / 2f + dp(4f), textPaint)
                textPaint.textAlign = Paint.Align.LEFT
            }
        }
    }

    /**
     * Draws the group title, a channel count, then the visible rows from scrollTop, followed by a
     * scroll bar when rows overflow.
     */
    private fun drawChannelList(canvas: Canvas, epgLeft: Float) {
        val list = currentChannels()
        val title = groupNames.getOrNull(selectedGroup) ?: ""
        // 列标题
        textPaint.textSize = dp(15f)
        textPaint.color = colorText
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(title, sidebarWidth + dp(16f), dp(30f), textPaint)
        textPaint.textSize = dp(12f)
        textPaint.color = colorTextDim
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("共 ${list.size} 个", epgLeft - dp(14f), dp(30f), textPaint)
        textPaint.textAlign = Paint.Align.LEFT

        if (list.isEmpty()) {
            textPaint.textSize = dp(14f); textPaint.color = colorTextDim
            canvas.drawText("该分组暂无频道", sidebarWidth + dp(16f), listTop() + dp(30f), textPaint)
            return
        }

        canvas.save()
        // The clip stops a partly visible last row or its highlight from spilling into the footer
        // or the EPG column. It is undone by restore after the loop.
        canvas.clipRect(sidebarWidth, listTop(), epgLeft, listBottom())
        val visible = visibleRowCount()
        val end = min(list.size, scrollTop + visible)
        for (i in scrollTop until end) {
            val ch = list[i]
            val top = listTop() + (i - scrollTop) * rowHeight
            val focused = i == selectedIndex
            val playing = ch.name == playingChannel
            val channelFocused = focused && level == LEVEL_CHANNEL
            if (focused) {
                pill.set(sidebarWidth + dp(8f), top + dp(3f), epgLeft - dp(8f), top + rowHeight - dp(3f))
                paint.color = if (channelFocused) colorSelStrong else colorSelSoft
                canvas.drawRoundRect(pill, dp(8f), dp(8f), paint)
                if (channelFocused) {
                    paint.color = colorAccent
                    canvas.drawRoundRect(RectF(pill.left, pill.top, pill.left + dp(3f), pill.bottom), dp(2f), dp(2f), paint)
                }
            }
            // 序号
            textPaint.textSize = dp(13f)
            textPaint.color = if (channelFocused) colorText else colorAccent
            textPaint.textAlign = Paint.Align.RIGHT
            // Numbers count from 1 within the group and pad to two digits, so index 6 prints "07".
            // Numbers of 100 or more print in full.
            canvas.drawText((i + 1).toString().padStart(2, '0'), sidebarWidth + dp(46f), top + rowHeight / 2f + dp(5f), textPaint)
            // 频道名
            boldPaint.textSize = dp(16f)
            boldPaint.color = if (focused) colorTextStrong else colorText
            boldPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(ch.name, sidebarWidth + dp(60f), top + rowHeight / 2f + dp(6f), boldPaint)
            // 右侧状态（多线路 / 播放中）
            textPaint.textSize = dp(11f)
            textPaint.textAlign = Paint.Align.RIGHT
            // The playing marker takes precedence over the line count. The line count shows only
            // when a channel has more than one line.
            if (playing) {
                textPaint.color = colorAccent
                canvas.drawText("● 播放中", epgLeft - dp(14f), top + rowHeight / 2f + dp(4f), textPaint)
            } else if (ch.lines.size > 1) {
                textPaint.color = colorTextDim
                canvas.drawText("${ch.lines.size} 线路", epgLeft - dp(14f), top + rowHeight / 2f + dp(4f), textPaint)
            }
            textPaint.textAlign = Paint.Align.LEFT
        }
        canvas.restore()
        // 简易滚动条（右侧）
        if (list.size > visible) {
            val barH = (listBottom() - listTop()) * (visible.toFloat() / list.size)
            val maxScroll = (list.size - visible).coerceAtLeast(1)
            val barY = listTop() + (listBottom() - listTop() - barH) * (scrollTop.toFloat() / maxScroll)
            paint.color = colorAccentDim
            canvas.drawRoundRect(RectF(epgLeft - dp(4f), barY, epgLeft - dp(2f), barY + barH), dp(1f), dp(1f), paint)
        }
    }

    // 右侧 EPG 竖栏：节目单层且足够宽时画完整节目单，否则竖排文字
    private fun drawEpgColumn(canvas: Canvas, epgLeft: Float) {
        // The full programme list needs epgWidth above 160dp. Since epgWidth is 12% of the width,
        // that means a view wider than about 1333dp. Otherwise the column draws vertical text.
        val centerX = (panelWidth() + epgLeft) / 2f
        if (level == LEVEL_PROGRAM) {
            paint.color = colorSelSoft
            canvas.drawRect(epgLeft, 0f, epgLeft + epgWidth, height.toFloat(), paint)
        }
        if (level == LEVEL_PROGRAM && epgWidth > dp(160f)) {
            drawFlatSlot(canvas, epgLeft, centerX)
            return
        }
        verticalPaint.textSize = dp(15f)
        verticalPaint.color = colorTextStrong
        verticalPaint.letterSpacing = 0.08f
        // Outside the programme level, only the four characters are stacked around the middle,
        // 22dp apart.
        if (level != LEVEL_PROGRAM) {
            // 非节目单层：竖排「节目信息」
            var y = height / 2f - dp(30f)
            for (c in "节目信息") {
                canvas.drawText(c.toString(), centerX, y, verticalPaint)
                y += dp(22f)
            }
            verticalPaint.letterSpacing = 0f
            return
        }
        // Narrow programme level: title, a marker, then up to 10 characters of the name. The name
        // stops 60dp above the bottom.
        canvas.drawText("节目信息", centerX, dp(32f), verticalPaint)
        canvas.drawText("》", centerX, dp(60f), verticalPaint)
        val name = selectedChannel()?.name ?: playingChannel ?: ""
        verticalPaint.textSize = dp(14f)
        verticalPaint.color = colorTextDim
        // 竖排名称
        var y = dp(92f)
        for (c in name.take(10)) {
            canvas.drawText(c.toString(), centerX, y, verticalPaint)
            y += dp(20f)
            if (y > height - dp(60f)) break
        }
        verticalPaint.letterSpacing = 0f
    }

    /**
     * 台标 + 名称 + 可滚动节目单，高亮正在播出的一条。
     */
    private fun drawFlatSlot(canvas: Canvas, epgLeft: Float, @Suppress("UNUSED_PARAMETER") centerX: Float) {
        // The logo bitmap is scaled into a 56dp square. Without a logo, the first character of the
        // selected channel's name, or "?", is drawn instead.
        val p = dp(14f)
        val top = dp(20f)
        val sz = dp(56f)
        val logoBox = RectF(epgLeft + p, top, epgLeft + p + sz, top + sz)
        val bmp = logo
        if (bmp != null) canvas.drawBitmap(bmp, null, logoBox, paint)
        else {
            paint.color = colorAccentDim
            canvas.drawRoundRect(logoBox, dp(8f), dp(8f), paint)
            textPaint.textSize = dp(24f); textPaint.color = colorTextStrong; textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText((selectedChannel()?.name ?: "?").take(1), logoBox.centerX(), logoBox.centerY() + dp(9f), textPaint); textPaint.textAlign = Paint.Align.LEFT
        }
        // 频道名称
        textPaint.textSize = dp(16f); textPaint.color = colorTextStrong
        // The name is cut to 9 characters and the programme titles below are cut to 12.
        canvas.drawText((selectedChannel()?.name ?: playingChannel ?: "").take(9), logoBox.right + dp(12f), top + dp(22f), textPaint)
        textPaint.textSize = dp(12f); textPaint.color = colorTextDim
        canvas.drawText("节目单", logoBox.right + dp(12f), top + dp(42f), textPaint)

        // 节目单列表（可滚动，高亮正在播出）
        val programs = schedule?.programs ?: emptyList()
        val listTop = top + sz + dp(18f)
        val rowH = dp(40f)
        if (programs.isEmpty()) {
            textPaint.textSize = dp(13f); textPaint.color = colorTextDim
            canvas.drawText("暂无节目单", epgLeft + p, listTop + dp(16f), textPaint)
            canvas.drawText("（EPG 接口未返回数据）", epgLeft + p, listTop + dp(36f), textPaint)
            return
        }
        // nowIdx is only compared with each row index, so a value matching no row just leaves
        // every row unhighlighted.
        val nowIdx = EpgParser.currentIndex(programs, currentMinutes())
        // Rows are 40dp tall and start below the logo block. At least one row is always drawn.
        val visible = ((height - listTop - dp(16f)) / rowH).toInt().coerceAtLeast(1)
        val end = min(programs.size, programScroll + visible)
        for (idx in programScroll until end) {
            val pr = programs[idx]
            val y = listTop + (idx - programScroll) * rowH
            val isNow = idx == nowIdx
            if (isNow) { pill.set(epgLeft + dp(8f), y + dp(2f), panelWidth() - dp(8f), y + rowH - dp(2f)); paint.color = colorSelStrong; canvas.drawRoundRect(pill, dp(8f), dp(8f), paint) }
            textPaint.textSize = dp(13f); textPaint.color = if (isNow) colorText else colorTextDim
            canvas.drawText(pr.time, epgLeft + p, y + dp(24f), textPaint)
            textPaint.textSize = dp(14f); textPaint.color = if (isNow) colorTextStrong else colorText
            canvas.drawText(pr.title.take(12), epgLeft + p + dp(52f), y + dp(24f), textPaint)
        }
    }

    /**
     * Minutes since local midnight; 20:35 gives 20*60+35 = 1235.
     */
    private fun currentMinutes(): Int { val c = Calendar.getInstance(); return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) }

    /**
     * The hint is drawn on the same line as listBottom, under the channel clip area.
     */
    private fun drawFooterHint(canvas: Canvas) {
        textPaint.textSize = dp(11f)
        textPaint.color = colorTextDim
        textPaint.textAlign = Paint.Align.LEFT
        val hint = "单击=播放   上下=选台   左右=换分组   长按=收藏   返回=收起"
        canvas.drawText(hint, dp(12f), height - dp(10f), textPaint)
    }

    // 触控：单击切分组或播放频道；上下拖动换台
    private var downX = 0f
    /**
     * Touch state: the point where the current drag step started, whether a drag is active, and
     * whether it went past the 24dp threshold.
     */
    private var downY = 0f
    private var dragging = false
    private var dragMoved = false

    /**
     * Returning true on ACTION_DOWN makes the view receive the later move and up events. A move
     * over 24dp on either axis turns the final up into a drag instead of a tap.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; dragging = true; dragMoved = false; return true }
            MotionEvent.ACTION_UP -> {
                dragging = false
                if (dragMoved) return true
                handleTap(event.x, event.y); return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return true
                val dy = event.y - downY; val dx = event.x - downX
                if (abs(dy) > dp(24f) || abs(dx) > dp(24f)) dragMoved = true
                // Steps are dy/rowHeight, truncated. With rowHeight 80, dy 170 moves 2 rows. The
                // double modulo wraps negative steps: index 0, step −2, 5 channels → 3. The start
                // point resets only after a whole step, so smaller moves keep adding up.
                if (abs(dy) > dp(24f)) { val s = (dy / rowHeight).toInt(); if (s != 0) { val count = currentChannels().size; if (count > 0) { selectedIndex = (((selectedIndex + s) % count + count) % count); focusModel?.setChannel(selectedIndex); ensureVisible(); invalidate() }; downY = event.y; downX = event.x } }
                return true
            }
            // A cancelled gesture just ends the drag without a tap.
            MotionEvent.ACTION_CANCEL -> { dragging = false; return true }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Sidebar taps map y to a group using the same 46dp offset as drawing. floor keeps a tap above
     * the first row at a negative index, so it picks no group. List taps add
     * scrollTop to the row under the finger, focus that channel in the model and play it. Taps
     * elsewhere, including the EPG column, are ignored.
     */
    fun handleTap(x: Float, y: Float) {
        if (x <= sidebarWidth) { val idx = floor((y - dp(46f)) / groupHeight).toInt(); if (idx in groupNames.indices) { setGroup(idx); focusModel?.switchLevel(false); syncFromModel() }; return }
        val epgLeft = sidebarWidth + listWidth
        if (x in sidebarWidth..epgLeft && y in listTop()..listBottom()) { val row = scrollTop + ((y - listTop()) / rowHeight).toInt(); val list = currentChannels(); if (row in list.indices) { focusModel?.setChannel(row); syncFromModel(); onPlay?.invoke(list[row]) } }
    }

}
