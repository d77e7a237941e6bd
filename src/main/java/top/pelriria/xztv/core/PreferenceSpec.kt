/*
 * Builds the settings screen as titled groups of items; each item pairs a value-text function with
 * an optional toggle or cycle action over an AppConfig. The screen asks groups() for its layout
 * and calls pick() with the section and item indexes the user chose. pick() rebuilds the same list
 * and runs that item's action on the shared config. The getters read back what those actions
 * wrote.
 */
package top.pelriria.xztv.core

/**
 * 动态偏好项。分组标题、项、当前值、选择动作全在 core，决定数量/标题/值/动作；
 * 仅用于展示或无值的项（如已用空间、清理缓存、按键适配向导）没有动作，值可为空串。
 */
class PreferenceSpec(private val store: Store) {

    /**
     * Every action mutates this single AppConfig; the getters below read from the same instance.
     */
    private val config = AppConfig(store)

    /**
     * valueOf recomputes the text on every call, so it always reflects the current config; a null
     * action marks a display-only item.
     */
    class Item(val title: String, private val value: (AppConfig) -> String, val action: ((AppConfig) -> Unit)?) {
        fun valueOf(config: AppConfig): String = value(config)
    }
    class Group(val title: String, val items: List<Item>)

    fun groups(isAdmin: Boolean): List<Group> {
        val list = mutableListOf(
            Group("显示", listOf(
                Item("右上角时间", { if (it.clockEnabled) "显示" else "不显示" }) { it.clockEnabled = !it.clockEnabled },
                Item("时间格式", { if (it.clockWithDate) "月日 时:分" else "时:分" }) { it.clockWithDate = !it.clockWithDate },
                Item("时间字号", { "${(it.clockScale * 100).toInt()}%" }) {
                    // Cycles 1.0 → 1.25 → 1.5 → 0.85 → 1.0; any scale of 1.6 or more resets to
                    // 1.0.
                    it.clockScale = when {
                        it.clockScale < 0.9f -> 1.0f
                        it.clockScale < 1.1f -> 1.25f
                        it.clockScale < 1.3f -> 1.5f
                        it.clockScale < 1.6f -> 0.85f
                        else -> 1.0f
                    }
                },
            )),
            Group("换台提示", listOf(
                Item("浮层显示时长", { if (it.overlayMillis <= 0) "不显示" else "${it.overlayMillis / 1000} 秒" }) {
                    // Cycles 0 → 2500 → 4000 → 5500 → 0, shown by integer division as 2, 4 and 5
                    // seconds.
                    it.overlayMillis = when {
                        it.overlayMillis <= 0 -> 2500
                        it.overlayMillis >= 5000 -> 0
                        else -> it.overlayMillis + 1500
                    }
                },
            )),
            Group("播放", listOf(
                Item("失败重试次数", { "${it.retryCount} 次" }) {
                    // Counts 0 through 5, then wraps back to 0.
                    it.retryCount = if (it.retryCount >= 5) 0 else it.retryCount + 1
                },
                Item("解码方式", { if (it.softwareDecode) "软解" else "硬解" }) { it.softwareDecode = !it.softwareDecode },
                Item("起播缓冲", { if (it.startupBufferSeconds <= 0) "不等待（最快起播）" else "${it.startupBufferSeconds} 秒" }) {
                    // Steps 0, 2, 4, 6, 8, 10; 10 or any unlisted value resets to 0.
                    it.startupBufferSeconds = when (it.startupBufferSeconds) {
                        0 -> 2; 2 -> 4; 4 -> 6; 6 -> 8; 8 -> 10; else -> 0
                    }
                },
                Item("播放流畅度", { "${PlaybackTuning.name(it.playbackPreset)}（缓冲 ${PlaybackTuning.of(it.playbackPreset).maxBufferMs / 1000}s）" }) {
                    // Advances to the next preset index, wrapping modulo the number of preset
                    // names.
                    it.playbackPreset = (it.playbackPreset + 1) % PlaybackTuning.PRESET_NAMES.size
                },
            )),
            Group("更新", listOf(
                Item("每天首次打开自动更新", { "${if (it.dailyUpdate) "开" else "关"}（上次：${DailyUpdate.lastDate(store)}）" }) {
                    it.dailyUpdate = !it.dailyUpdate
                },
            )),
            Group("界面", listOf(
                Item("显示网速", { if (it.showSpeed) "开" else "关" }) { it.showSpeed = !it.showSpeed },
                Item("换台反转", { if (it.swapChannel) "开" else "关" }) { it.swapChannel = !it.swapChannel },
            )),
        )
        // 频道源：仅管理员
        if (isAdmin) {
            // This item has no action, so picking it returns false.
            list += Group("频道源", listOf(
                Item("本地优先", { if (it.localFirst) "开（用本地接口）" else "关（用主接口）" }, null),
            ))
        }
        list += Group("存储与缓存", listOf(
            Item("已用空间", {
                // Cache size is re-measured each time the value text is requested.
                val b = State(store).cacheBytes()
                CacheManager.sizeText(b) + if (CacheManager.isNearLimit(b)) "（偏大）" else ""
            }, null),
            Item("清理缓存（列表/备份/历史）", { "" }, null),
        ))
        list += Group("遥控器", listOf(
            Item("按键适配向导", { "" }, null),
        ))
        return list
    }

    /** 选择项 → 写配置。传 isAdmin 决定分组中是否包含频道源组（默认 true）。 */
    fun pick(section: Int, item: Int, isAdmin: Boolean = true): Boolean {
        // Section indexes depend on isAdmin: storage is section 6 with the admin group and 5
        // without, so callers must pass the same flag they used for groups().
        val group = groups(isAdmin).getOrNull(section) ?: return false
        val picked = group.items.getOrNull(item) ?: return false
        // Returns false for display-only items; only a non-null action leads to true.
        picked.action?.invoke(config) ?: return false
        return true
    }

    // 回显读取，统一从 core 配置读
    fun clockEnabled() = config.clockEnabled
    fun clockWithDate() = config.clockWithDate
    fun clockScale() = config.clockScale
    fun overlayMillis() = config.overlayMillis
    fun retryCount() = config.retryCount
    fun softwareDecode() = config.softwareDecode
    fun dailyUpdate() = config.dailyUpdate
    fun showSpeed() = config.showSpeed
    fun swapChannel() = config.swapChannel
    fun localFirst() = config.localFirst
    fun playbackPreset() = config.playbackPreset
    fun startupBufferSeconds() = config.startupBufferSeconds
}
