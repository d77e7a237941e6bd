/*
 * Parses a channel source in the common text form: a "group,#genre#" line opens a group and each
 * "name,url" line below it adds a channel. A name repeated in its group adds another line to that
 * channel, and a "url$label" suffix names the line's source. The bytes are decoded by the server's
 * charset when it gives one, else as UTF-8 when they are valid UTF-8, else as GBK.
 */
package top.pelriria.xztv.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object PlaylistParser {
    private const val GENRE_MARK = "#genre#"
    /** Channels listed before any group line go here. */
    private const val DEFAULT_GROUP = "直播"

    /** Returns the playlist and the lines that were skipped as unreadable. */
    fun parseBytes(bytes: ByteArray, charsetHint: String?): Pair<Playlist, List<String>> {
        val (text, encoding) = decode(bytes, charsetHint)
        var group = DEFAULT_GROUP
        val channels = LinkedHashMap<Pair<String, String>, MutableList<ChannelLine>>()
        val skipped = mutableListOf<String>()
        for (raw in text.removePrefix("\uFEFF").lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val comma = line.indexOf(',')
            val name = if (comma > 0) line.substring(0, comma).trim() else ""
            val value = if (comma > 0) line.substring(comma + 1).trim() else ""
            if (name.isNotEmpty() && value == GENRE_MARK) {
                group = name
                continue
            }
            val url = value.substringBefore('$').trim()
            if (name.isEmpty() || !url.contains("://")) {
                skipped += line
                continue
            }
            val source = value.substringAfter('$', "").trim().ifEmpty { null }
            val lines = channels.getOrPut(group to name) { mutableListOf() }
            lines += ChannelLine(url = url, source = source, order = lines.size)
        }
        val list = channels.map { (key, lines) -> Channel(name = key.second, group = key.first, lines = lines) }
        val groups = list.groupBy { it.group }.map { (name, members) -> ChannelGroup(name, members) }
        val stats = ParseStats(groups.size, list.size, list.sumOf { it.lines.size }, skipped.size)
        return Playlist(encoding = encoding, channels = list, groups = groups, stats = stats) to skipped
    }

    private fun decode(bytes: ByteArray, charsetHint: String?): Pair<String, String> {
        val hinted = charsetHint?.let { runCatching { Charset.forName(it.trim()) }.getOrNull() }
        if (hinted != null) return String(bytes, hinted) to hinted.name()
        return try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(bytes)).toString() to "UTF-8"
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GBK")) to "GBK"
        }
    }
}
