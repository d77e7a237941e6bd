/*
 * Drives the player's settings side panel through a Host that owns all state. buildSections lists
 * seven labeled sections, syncSelection highlights the labels matching host state, and onPick maps
 * a picked label back to host calls. Items are matched by label text, so the labels in these three
 * methods must stay identical.
 */
package top.pelriria.xztv.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import top.pelriria.xztv.R
import top.pelriria.xztv.core.Channel
import top.pelriria.xztv.remote.RemoteCommand

class PlayerSidePanel(private val host: Host) {
    companion object {
        /**
         * Each value must equal that section's position in the list buildSections returns.
         */
        const val SECTION_LINE = 0
        const val SECTION_SCALE = 1
        const val SECTION_DECODE = 2
        const val SECTION_TIMEOUT = 3
        const val SECTION_TOOLS = 4
        const val SECTION_SOURCE = 5
        const val SECTION_EXIT = 6

        /**
         * A label's index in this list is the scale mode value exchanged with the host.
         */
        val SCALE_LABELS = listOf("自动", "16:9", "4:3", "铺满")
    }

    interface Host {
        val activity: AppCompatActivity
        fun currentChannel(): Channel?
        fun currentLineIndex(): Int
        fun onLinePicked(index: Int)
        fun switchLine()
        fun channelCount(): Int
        fun lastSourceError(): String?
        fun usingLocalSource(): Boolean
        fun scaleMode(): Int
        fun setScaleMode(mode: Int)
        fun softwareDecode(): Boolean
        fun setSoftwareDecode(soft: Boolean)
        fun retryCount(): Int
        fun setRetryCount(count: Int)
        fun timeoutHint(): String
        fun checkUpdateFromPanel()
        fun toggleSwapChannel()
        fun toggleClock()
        fun toggleSpeed()
        fun toggleCrossGroup()
        fun checkEverything()
        fun checkAppUpdate()
        fun logout()
        fun exitApp()
        fun openRemoteWizard()
        fun openSourcePanel()
        fun openPreferencePanel()
        fun toggleChannelPanel()
        fun startSettingsActivity()
        fun sidePanelView(): SettingsPanelView
    }

    fun buildSections(): List<SettingsPanelView.Section> {
        val ch = host.currentChannel()
        // Lines with a null source get a 1-based name; distinct() drops repeated sources, so item
        // positions can differ from line indices, which is why picks match by label.
        val lineItems = ch?.let { lineLabels(it) }?.distinct() ?: emptyList()
        return listOf(
            SettingsPanelView.Section("线路选择", if (lineItems.isEmpty()) listOf("暂无线路") else lineItems),
            SettingsPanelView.Section("画面比例", SCALE_LABELS),
            SettingsPanelView.Section("播放解码", listOf("硬解", "软解")),
            SettingsPanelView.Section("超时换源", listOf("重试 1 次", "重试 3 次", "重试 5 次", "不重试")),
            SettingsPanelView.Section("常用", listOf("检查更新", "显示时间", "显示网速", "换台反转", "跨选分类", "偏好设置", "切换频道源")),
            SettingsPanelView.Section("源状态", listOf(sourceStatusLabel())),
            SettingsPanelView.Section("退出", listOf("退出直播", "切换账号")),
        )
    }

    /** Each line's label: its source, or a 1-based name for a null source. */
    private fun lineLabels(ch: Channel) = ch.lines.mapIndexed { i, l -> l.source ?: "线路 ${i + 1}" }

    fun syncSelection(view: SettingsPanelView) {
        val ch = host.currentChannel()
        // getOrNull keeps an out-of-range line index from throwing; with no line, the line section
        // keeps its current highlight.
        val label = ch?.let { lineLabels(it) }?.getOrNull(host.currentLineIndex())
        if (label != null) view.selectByLabel(SECTION_LINE, label)
        val mode = host.scaleMode()
        // An unknown scale mode falls back to highlighting the index 0 label.
        view.selectByLabel(SECTION_SCALE, SCALE_LABELS.getOrElse(mode) { "自动" })

        view.selectByLabel(SECTION_DECODE, if (host.softwareDecode()) "软解" else "硬解")
        val retry = host.retryCount()
        // Only 0, 1 and 5 have their own labels; any other count, e.g. 2, highlights the
        // three-retry entry.
        view.selectByLabel(SECTION_TIMEOUT, when (retry) {
            0 -> "不重试"; 1 -> "重试 1 次"; 5 -> "重试 5 次"; else -> "重试 3 次"
        })
        // Tools and exit are action lists, so they are reset to a fixed entry rather than
        // reflecting state.
        view.selectByLabel(SECTION_TOOLS, "显示时间")
        view.selectByLabel(SECTION_SOURCE, sourceStatusLabel())
        view.selectByLabel(SECTION_EXIT, "退出直播")
    }

    /**
     * Checks cases in order; e.g. an error with n = 12 yields the cached label with 12 channels,
     * while an error with n = 0 yields the failure label. A local source adds a prefix.
     */
    private fun sourceStatusLabel(): String {
        val n = host.channelCount()
        val err = host.lastSourceError()
        val prefix = if (host.usingLocalSource()) "本地源 · " else ""
        return when {
            err != null && n == 0 -> prefix + "获取失败（可用本地列表重试）"
            n == 0 -> prefix + "空列表（点检查更新获取）"
            err != null -> prefix + "使用缓存（共 $n 个频道）"
            else -> prefix + "正常（共 $n 个频道）"
        }
    }

    fun onPick(section: Int, item: Int, label: String) {
        when (section) {
            SECTION_LINE -> {
                val ch = host.currentChannel() ?: return
                if (ch.lines.isEmpty()) return
                // Labels are made as buildSections makes them, so a null source matches its
                // numbered label; duplicate sources resolve to the first line.
                val idx = lineLabels(ch).indexOf(label)
                if (idx >= 0) host.onLinePicked(idx) else host.switchLine()
            }
            // indexOf gives -1 for an unknown label, which coerceAtLeast turns into mode 0.
            SECTION_SCALE -> host.setScaleMode(SCALE_LABELS.indexOf(label).coerceAtLeast(0))
            SECTION_DECODE -> host.setSoftwareDecode(label == "软解")
            SECTION_TIMEOUT -> host.setRetryCount(when (label) {
                "不重试" -> 0; "重试 1 次" -> 1; "重试 5 次" -> 5; else -> 3
            })
            SECTION_TOOLS -> when (label) {
                "检查更新" -> host.checkEverything()
                "显示时间" -> host.toggleClock()
                "显示网速" -> host.toggleSpeed()
                "换台反转" -> host.toggleSwapChannel()
                "跨选分类" -> host.toggleCrossGroup()
                "偏好设置" -> host.openPreferencePanel()
                "切换频道源" -> host.openSourcePanel()
            }
            SECTION_SOURCE -> {}
            SECTION_EXIT -> when (label) {
                "退出直播" -> host.exitApp()
                "切换账号" -> host.logout()
            }
        }
    }

    /**
     * Returns false for commands the panel does not consume so the caller can handle them.
     */
    fun handleCommand(cmd: RemoteCommand): Boolean {
        val view = host.sidePanelView()
        return when (cmd) {
            is RemoteCommand.Move -> {
                // Vertical movement wins: when dy is non-zero, dx is ignored.
                if (cmd.dy != 0) view.moveItem(cmd.dy) else view.moveSection(cmd.dx)
                true
            }
            RemoteCommand.Confirm, RemoteCommand.OpenChannelList -> {
                view.pick()
                true
            }
            RemoteCommand.SwitchLine -> {
                host.switchLine()
                syncSelection(view)
                true
            }
            else -> false
        }
    }

    /**
     * 26% of screen width, clamped to 260–420 dp in pixels; e.g. 1920 px at density 2 gives 499,
     * raised to the 520 minimum.
     */
    fun panelWidthPx(density: Float, screenWidth: Int): Int {
        val pct = (screenWidth * 0.26f).toInt()
        val minPx = (260f * density).toInt()
        val maxPx = (420f * density).toInt()
        return pct.coerceAtLeast(minPx).coerceAtMost(maxPx)
    }

    fun backgroundColor(): Int = ContextCompat.getColor(host.activity, R.color.xztv_panel)
}
