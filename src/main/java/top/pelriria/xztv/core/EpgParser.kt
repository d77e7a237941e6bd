/*
 * Builds program-guide request URLs from templates and extracts a channel schedule from loosely
 * structured JSON text without a JSON library, then maps clock times to the program airing now.
 * parse trims the input, findArrayBody locates the program array, and parsePrograms walks each
 * brace-delimited object, where firstString and findString try alias keys in priority order.
 * matchBracket and findStringEnd skip quoted text and escapes, so brackets or quotes inside values
 * never end a scan early. currentIndex relies on minutesOf to compare start times with a
 * minute-of-day value, and no state is kept between calls.
 */
package top.pelriria.xztv.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 节目单 URL 拼装 + JSON 提取。
 *
 * 模板中的 `{name}` 被替换成频道名（URL 编码），`{date}` 被替换成日期（URL 编码）。
 * 节目 JSON 结构并不统一，所以这里用宽松的字段名映射 + 手写的轻量提取，不引入任何 JSON 库。
 */
object EpgParser {

    data class Program(val time: String, val title: String)
    data class Schedule(
        val channel: String = "",
        val date: String = "",
        val programs: List<Program> = emptyList()
    ) {
        val isEmpty: Boolean get() = programs.isEmpty()
    }

    // ---------------------------------------------------------------
    // 解析
    // ---------------------------------------------------------------

    private val ARRAY_KEYS = listOf("list", "epg_data", "programs", "data", "result")
    /**
     * Alias order is priority order: the first key yielding a non-empty string wins, so "time"
     * beats "start" when both exist.
     */
    private val TIME_KEYS = listOf("time", "start", "start_time", "starttime", "show_time")
    private val TITLE_KEYS = listOf("title", "name", "program", "show_name", "program_name")

    /**
     * Blank input or a text with no balanced array gives an empty Schedule. Channel and date are
     * looked up across the whole text, so their first occurrence anywhere is used, including one
     * inside a program object.
     */
    fun parse(json: String): Schedule {
        val text = json.trim()
        if (text.isEmpty()) return Schedule()

        val arrayBody = findArrayBody(text) ?: return Schedule()
        val programs = parsePrograms(arrayBody)
        return Schedule(
            channel = findString(text, listOf("channel", "channel_name", "ch")),
            date = findString(text, listOf("date")),
            programs = programs
        )
    }

    /**
     * 找到节目数组的方括号内容。优先匹配已知 key，否则退化为第一个 `[`…`]`。
     */
    private fun findArrayBody(text: String): String? {
        // The first '[' at or after the quoted key is taken as that key's array. For
        // {"data":{"list":[...]}}, "list" is tried before "data" and matches directly.
        for (key in ARRAY_KEYS) {
            val k = "\"$key\""
            val at = text.indexOf(k)
            if (at < 0) continue
            val open = text.indexOf('[', at)
            if (open < 0) continue
            val close = matchBracket(text, open, '[', ']')
            // matchBracket returns -1 when the brackets never balance, so an unclosed array falls
            // through to the next key.
            if (close > open) return text.substring(open + 1, close)
        }
        // As a fallback, the first '[' anywhere in the text is used.
        val open = text.indexOf('[')
        if (open >= 0) {
            val close = matchBracket(text, open, '[', ']')
            if (close > open) return text.substring(open + 1, close)
        }
        return null
    }

    /**
     * Each top-level object is cut out whole and scanning resumes after its closing brace, so
     * nested objects are never visited as separate programs. Objects without a title are dropped,
     * while a missing time is kept as "".
     */
    private fun parsePrograms(body: String): List<Program> {
        val result = mutableListOf<Program>()
        var i = 0
        while (true) {
            val open = body.indexOf('{', i)
            if (open < 0) break
            val close = matchBracket(body, open, '{', '}')
            // An unbalanced '{' stops the scan, and only the programs collected so far are
            // returned.
            if (close < 0) break
            val obj = body.substring(open + 1, close)
            val title = firstString(obj, TITLE_KEYS)
            if (title.isNotEmpty()) {
                result += Program(time = firstString(obj, TIME_KEYS), title = title)
            }
            i = close + 1
        }
        return result
    }

    /**
     * An empty value counts as missing, so the next alias is tried.
     */
    private fun firstString(obj: String, keys: List<String>): String {
        for (k in keys) {
            val v = findString(obj, listOf(k))
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    /**
     * 在 json 中查找任一 key 的字符串值。
     *
     * 若键名后的冒号与下一个引号之间不全是空白，说明值不是字符串，继续查找下一个相同 key。
     */
    private fun findString(json: String, keys: List<String>): String {
        for (k in keys) {
            val kq = "\"$k\""
            var at = json.indexOf(kq)
            while (at >= 0) {
                // 找到键后的冒号
                val colon = json.indexOf(':', at + kq.length)
                if (colon < 0) break

                // 检查冒号到下一个引号之间是否只有空白，否则说明值不是字符串
                val firstQuote = json.indexOf('"', colon)
                if (firstQuote < 0) break
                val between = json.substring(colon + 1, firstQuote)
                // For "program":{"name":"A"} or "title":null,"name":"A", the text between ':' and
                // the next quote is "{" or "null,", so this occurrence is skipped and the search
                // moves to the next one.
                if (between.isNotBlank()) {
                    // 值不是字符串（可能是对象），继续查找下一个相同的 key
                    at = json.indexOf(kq, at + kq.length)
                    continue
                }

                // 找到字符串的结束引号
                val end = findStringEnd(json, firstQuote + 1)
                if (end >= 0) {
                    return unescape(json.substring(firstQuote + 1, end))
                }
                // A missing colon, quote or string end abandons this key and moves to the next
                // one.
                break
            }
        }
        return ""
    }

    /**
     * A backslash skips the character after it, so \" never ends the string. If no closing quote
     * is found, the result is -1.
     */
    private fun findStringEnd(s: String, start: Int): Int {
        var escaped = false
        for (j in start until s.length) {
            val c = s[j]
            if (escaped) {
                escaped = false
                continue
            }
            when (c) {
                '\\' -> escaped = true
                '"' -> return j
            }
        }
        return -1
    }

    /**
     * Only \", \/ and \n are rewritten, with \n becoming a space. Other escapes stay as written,
     * and the result is trimmed.
     */
    private fun unescape(value: String): String =
        value.replace("\\\"", "\"").replace("\\/", "/").replace("\\n", " ").trim()

    /** 从 `open` 处起，找到与之配对的 `close`，正确跳过字符串内的括号。 */
    private fun matchBracket(text: String, open: Int, openChar: Char, closeChar: Char): Int {
        // The caller passes the index of openChar, so depth reaches 1 on the first character.
        // Bracket kinds other than openChar/closeChar are ignored.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in open until text.length) {
            val c = text[i]
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                openChar -> depth++
                closeChar -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        return -1
    }

    // ---------------------------------------------------------------
    // 时间 → 当前节目
    // ---------------------------------------------------------------

    /** "HH:mm" → 当天分钟数；解析失败返回 -1 */
    fun minutesOf(time: String): Int {
        // Both the ASCII and the full-width colon are accepted. take(2) lets "08:30:00" parse, and
        // "19:05" gives 19*60+5 = 1145.
        val parts = time.trim().split(":", "：")
        if (parts.size < 2) return -1
        val h = parts[0].trim().toIntOrNull() ?: return -1
        val m = parts[1].trim().take(2).toIntOrNull() ?: return -1
        if (h !in 0..23 || m !in 0..59) return -1
        return h * 60 + m
    }

    /** 返回最后一个开播时间不晚于当前时间的节目下标；找不到则为 0，列表为空时为 -1。 */
    fun currentIndex(programs: List<Program>, nowMinutes: Int): Int {
        // Order is not assumed, because the last index whose start is at or before now wins. With
        // 06:00, 12:00, 18:00 and now 810 (13:30), the starts 360 and 720 qualify, giving 1.
        // Unparseable times are ignored.
        if (programs.isEmpty()) return -1
        var idx = 0
        programs.forEachIndexed { i, p ->
            val start = minutesOf(p.time)
            if (start >= 0 && start <= nowMinutes) idx = i
        }
        return idx
    }

    // ---------------------------------------------------------------
    // URL
    // ---------------------------------------------------------------

    /**
     * 替换模板里的占位符：`{name}` 映射为频道名，`{date}` 映射为日期。
     */
    fun buildUrl(template: String, channelName: String, date: String): String {
        // Every occurrence of each placeholder is replaced, with both values percent-encoded.
        return template
            .replace("{name}", encode(channelName))
            .replace("{date}", encode(date))
    }

    fun buildLogoUrl(template: String, channelName: String): String =
        template.replace("{name}", encode(channelName))

    fun encode(value: String): String {
        val sb = StringBuilder()
        val bytes = value.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            val c = b.toInt().toChar()
            // && binds tighter than ||. The b >= 0 test keeps negative non-ASCII bytes, whose
            // chars lie near U+FF80, from passing as letters.
            if (c.isLetterOrDigit() && b >= 0 && b < 128 || c in "-_.~") {
                sb.append(c)
            } else {
                // Masking with 0xff turns byte -28 into 228, so "中" becomes %E4%B8%AD and a space
                // becomes %20.
                sb.append('%').append("%02X".format(b.toInt() and 0xff))
            }
        }
        return sb.toString()
    }

    fun today(now: Long = System.currentTimeMillis()): String {
        // A new formatter is made on each call and uses the JVM default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        return fmt.format(Date(now))
    }
}
