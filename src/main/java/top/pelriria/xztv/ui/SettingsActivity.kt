/*
 * Shows a remote-driven settings list where up and down move a highlight and OK or left/right
 * advance the focused option. onCreate captures the role, builds the items, builds the layout,
 * then renders the rows, in that order because each step reads what the one before set. Each item
 * pairs a label with lambdas that read and write App.config directly, so render always shows
 * current values. Key events go first to a lazily built router, which calls handleCommand; the
 * router's ticker runs from onCreate until onDestroy.
 */
package top.pelriria.xztv.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import top.pelriria.xztv.App
import top.pelriria.xztv.R
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.core.Roles
import top.pelriria.xztv.remote.RemoteCommand
import top.pelriria.xztv.remote.RemoteProfile
import top.pelriria.xztv.remote.ScreenKind

/**
 * 设置页。上下导航 + OK 切换/触发。
 * 管理模式才有的项（编辑频道源、查看差异明细）按角色显示。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Read once in onCreate, so the role-dependent items and subtitle stay fixed for the life of
     * this screen.
     */
    private lateinit var role: Role

    /**
     * value is re-evaluated on every render; onChange mutates config or navigates, and an empty
     * lambda makes the row display-only.
     */
    private class SettingItem(
        val label: String,
        val value: () -> String,
        val onChange: () -> Unit
    )

    private lateinit var items: List<SettingItem>
    /**
     * Index into items of the highlighted row, clamped by vertical moves to 0..items.size-1.
     */
    private var focusIndex = 0

    /**
     * Converts density-independent pixels to whole pixels for this display, e.g. 14dp at density
     * 2.0 gives 28.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
    private fun color(id: Int) = ContextCompat.getColor(this, id)

    private lateinit var list: LinearLayout
    private lateinit var subtitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        role = App.state.currentRole
        items = buildItems()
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
        return super.dispatchKeyEvent(event)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(color(R.color.xztv_bg))
            setPadding(dp(56), dp(28), dp(56), dp(28))
        }
        root.addView(TextView(this).apply {
            text = "设置"
            setTextColor(color(R.color.xztv_accent)); textSize = 24f
        })
        subtitle = TextView(this).apply {
            text = "${Roles.displayName(role)} · 方向键选择，确定修改，返回退出"
            setTextColor(color(R.color.xztv_text_dim)); textSize = 13f
            setPadding(0, dp(4), 0, dp(14))
        }
        root.addView(subtitle)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(list)
        }
        // Height 0 with weight 1 makes the scroll area take whatever height the title and subtitle
        // leave.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
    }

    /**
     * Rebuilds every row from scratch, so any value change or focus move must be followed by a
     * call here.
     */
    private fun render() {
        list.removeAllViews()
        items.forEachIndexed { i, item ->
            val focused = i == focusIndex
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(14), dp(11))
                // Unfocused rows get a fully transparent background.
                setBackgroundColor(if (focused) color(R.color.xztv_accent) else Color.TRANSPARENT)
            }
            row.addView(TextView(this).apply {
                text = item.label
                setTextColor(if (focused) color(R.color.xztv_bg) else color(R.color.xztv_text))
                textSize = 17f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(this).apply {
                text = item.value()
                setTextColor(if (focused) color(R.color.xztv_bg) else color(R.color.xztv_accent))
                textSize = 15f
            })
            list.addView(row)
        }
    }

    /**
     * Lazy so it is first created when onCreate starts the ticker; RemoteProfileProvider re-parses
     * the stored profile each time it is called.
     */
    private val router by lazy {
        RemoteRouter(RemoteProfileProvider, { ScreenKind.SETTINGS }, ::handleCommand)
    }

    fun handleCommand(command: RemoteCommand) {
        when (command) {
            is RemoteCommand.Move -> {
                if (command.dy != 0) { // 上下移动焦点
                    // A dy of +1 moves down one row; clamping keeps focus on the first or last row
                    // instead of wrapping.
                    focusIndex = (focusIndex + command.dy).coerceIn(0, items.size - 1); render()
                } else if (command.dx != 0) { // 左右调整值
                    // Left and right both call the same onChange, so either direction advances the
                    // value forward.
                    items[focusIndex].onChange(); render()
                }
            }
            RemoteCommand.Back -> finish()   // 返回=退出当前页
            RemoteCommand.CloseMenu, RemoteCommand.OpenMenu -> finish() // 菜单键关闭设置
            else -> { // 确定调整值（对大多数项：切换/触发）
                // Any other command, such as OK, triggers the focused item; getOrNull skips the
                // call if the index is out of range.
                items.getOrNull(focusIndex)?.let { it.onChange(); render() }
            }
        }
    }

    private fun buildItems(): List<SettingItem> {
        val cfg = App.config
        // Permissions decide which extra rows are added below, so the list length depends on the
        // role.
        val perm = Roles.permissions(role)
        val list = mutableListOf<SettingItem>()

        // 时钟
        list += SettingItem("右上角时间", { if (cfg.clockEnabled) "显示" else "不显示" }) { cfg.clockEnabled = !cfg.clockEnabled }
        list += SettingItem("时间格式", { if (cfg.clockWithDate) "月日 时:分" else "时:分" }) { cfg.clockWithDate = !cfg.clockWithDate }
        // Cycles 100% → 125% → 150% → 85% → 100%; a scale of 1.6 or more also resets to 100%.
        list += SettingItem("时间字号", { "${(cfg.clockScale * 100).toInt()}%" }) {
            cfg.clockScale = when {
                cfg.clockScale < 0.9f -> 1.0f
                cfg.clockScale < 1.1f -> 1.25f
                cfg.clockScale < 1.3f -> 1.5f
                cfg.clockScale < 1.6f -> 0.85f
                else -> 1.0f
            }
        }
        list += SettingItem("换台浮层时长", { if (cfg.overlayMillis <= 0) "不显示" else "${cfg.overlayMillis / 1000} 秒" }) {
            // Cycles 0 → 2500 → 4000 → 5500 → 0 ms; integer division shows these as 2, 4 and 5
            // seconds.
            cfg.overlayMillis = if (cfg.overlayMillis <= 0) 2500 else if (cfg.overlayMillis >= 5000) 0 else cfg.overlayMillis + 1500
        }

        // 播放
        list += SettingItem("音量", { if (cfg.muted) "静音" else "${cfg.volume}%" }) {
            // When muted, the first press only unmutes; later presses add 20 up to 100, then wrap
            // to 20, e.g. 80 → 100 → 20.
            if (cfg.muted) cfg.muted = false
            else cfg.volume = if (cfg.volume < 100) (cfg.volume + 20) else 20
        }
        list += SettingItem("记住音量", { if (cfg.rememberVolume) "开" else "关" }) { cfg.rememberVolume = !cfg.rememberVolume }
        list += SettingItem("记住登录（下次免登录）", { if (cfg.rememberLogin) "开" else "关" }) { cfg.rememberLogin = !cfg.rememberLogin }

        // 更新
        list += SettingItem("自动检查更新间隔", {
            if (cfg.autoCheckHours <= 0) "关闭" else "${cfg.autoCheckHours} 小时"
        }) { cfg.autoCheckHours = when (cfg.autoCheckHours) { 0 -> 6; 6 -> 12; 12 -> 24; else -> 0 } }
        list += SettingItem("检查到更新自动应用", { if (cfg.autoApplyUpdate) "开" else "关" }) { cfg.autoApplyUpdate = !cfg.autoApplyUpdate }

        // 解码 + 播放重试
        if (perm.canChangePlayerSettings) {
            list += SettingItem("解码方式", { if (cfg.softwareDecode) "软解（兼容）" else "硬解（推荐）" }) { cfg.softwareDecode = !cfg.softwareDecode }
            // Counts 0 through 5 and wraps back to 0.
            list += SettingItem("播放失败重试次数", { "${cfg.retryCount} 次" }) { cfg.retryCount = if (cfg.retryCount >= 5) 0 else cfg.retryCount + 1 }
        }
        if (perm.canEditSource) {
            list += SettingItem("频道源地址", { shortUrl(perm.channelSourceUrl) }) { }
            list += SettingItem("更新差异明细", { if (perm.canViewDiff) "管理员可见" else "普通模式不可见" }) { }
        }
        // 重置遥控器配置并重新进入按键检测
        list += SettingItem("遥控器适配（重新检测按键）", { if (cfg.remoteProfile.isEmpty()) "未检测" else "已完成" }) { cfg.remoteProfile = RemoteProfile().copy(wizardDone = false).serialize(); startActivity(Intent(this, RemoteWizardActivity::class.java)) }
        // 退出登录 / 切换账号：清会话后回到 MainActivity
        list += SettingItem("退出登录 / 切换账号", { "→" }) {
            App.auth.clearSession()
            val intent = Intent(this, MainActivity::class.java)
            // Combined with finish, clearing the stack above MainActivity leaves the user back at
            // login rather than on this page.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent); finish()
        }

        list += SettingItem("版本", { "XZTV V3.3" }) { }
        list += SettingItem("当前模式", { Roles.displayName(role) }) { }
        return list
    }

    /**
     * URLs over 42 characters become the first 20, an ellipsis and the last 16, 37 characters in
     * all.
     */
    private fun shortUrl(url: String): String =
        if (url.length <= 42) url else url.take(20) + "…" + url.takeLast(16)
}
