/*
 * Data model of a parsed playlist, holding its channels, groups and parse statistics, plus lookups
 * over the channel list.
 */
package top.pelriria.xztv.core

/** 内部数据模型 */
data class Playlist(
    val schema: Int = 1,
    val role: String = "",
    val source_url: String = "",
    val source_sha256: String = "",
    val encoding: String = "",
    val channels: List<Channel> = emptyList(),
    val groups: List<ChannelGroup> = emptyList(),
    val stats: ParseStats = ParseStats(0, 0, 0, 0),
) {
    fun channelsOf(group: String): List<Channel> = channels.filter { it.group == group }
    /**
     * Names may repeat; only the first matching channel is returned, or null when none matches.
     */
    fun findByName(name: String): Channel? = channels.firstOrNull { it.name == name }
}
