package top.pelriria.xztv.core

/** One playback line for a channel. */
data class ChannelLine(
    val url: String,
    val source: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val order: Int = 0,
)
