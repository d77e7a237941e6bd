/*
 * A channel of the parsed list: its name, its group and its playback lines in list order.
 */
package top.pelriria.xztv.core

/** 频道：名称、分组与线路。 */
data class Channel(
    val name: String,
    val group: String,
    val lines: List<ChannelLine>,
) {
    /** The first line's URL; Updater.diff matches renames on it. */
    val primaryUrl: String get() = lines.firstOrNull()?.url ?: ""
}

/** 分组：名称与组内频道。 */
data class ChannelGroup(val name: String, val channels: List<Channel>)

/** 解析统计：分组、频道、线路数与跳过的行数。 */
data class ParseStats(val groups: Int, val channels: Int, val lines: Int, val skipped: Int)
