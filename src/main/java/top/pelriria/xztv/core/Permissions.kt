package top.pelriria.xztv.core

/**
 * 权限位与源/隐藏配置的纯逻辑。
 *
 * 纯逻辑、无 Android 依赖。
 */
data class Permissions(
    val canViewDiff: Boolean,
    val canEditSource: Boolean,
    val canChangePlayerSettings: Boolean,
    val canCheckAppUpdate: Boolean,
    val canViewLogs: Boolean,
    /** 频道源地址。 */
    val channelSourceUrl: String,
    /** 源是否被隐藏。 */
    val sourceHidden: Boolean,
)
