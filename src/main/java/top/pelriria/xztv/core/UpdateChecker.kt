/*
 * Scans a directory-listing JSON for brace-delimited objects whose name ends in .apk, turns each
 * into a RemoteApk and keeps the greatest one under the comparator. Result then compares that
 * remote's size with the local size and a skipped size; size equality, not the version, decides
 * whether the app counts as up to date. Parsing uses brace matching and substring search rather
 * than a JSON parser. The scan resumes after each matched object closes, so objects nested inside
 * a matched one are never visited on their own.
 */
package top.pelriria.xztv.core

/** Picks the newest APK from a remote directory listing and compares its size with the local one. */
object UpdateChecker {
    data class Result(
        /** null means no APK was found. */
        val remote: RemoteApk?,
        val localSizeBytes: Long,
        /** Size of the APK the user chose to skip. */
        val skippedSizeBytes: Long
    ) {
        val hasRemote: Boolean get() = remote != null
        /**
         * Equal byte counts are the only up-to-date test, so a different build of the same size
         * also counts as current.
         */
        val sameSize: Boolean get() = remote != null && remote.sizeBytes == localSizeBytes
        val skipped: Boolean get() = remote != null && remote.sizeBytes == skippedSizeBytes
        /** Whether the remote differs from local AND is not the skipped size. */
        val needsUpdate: Boolean get() = remote != null && !sameSize && !skipped
        val localSizeText: String get() = CacheManager.sizeText(localSizeBytes)
        val remoteSizeText: String get() = remote?.sizeText ?: "-"

        /**
         * The checks run in this order, so a remote that matches both the local and the skipped
         * size is reported as up to date rather than skipped.
         */
        fun message(): String = when {
            remote == null -> "没有找到安装包（远端目录为空）"
            sameSize -> "已是最新版本（大小一致 ${remote.sizeText}）"
            skipped -> "已忽略该版本（${remote.sizeText}）"
            else ->
                "发现新版本：${remote.name}\n大小 ${remote.sizeText}（本机 $localSizeText）"
        }
    }

    data class RemoteApk(
        val name: String,
        val sizeBytes: Long,
        val downloadUrl: String
    ) {
        val sizeText: String get() = CacheManager.sizeText(sizeBytes)
    }

    /** Collects the APK entries of a directory listing JSON and picks the best one. */
    fun parseRepoListing(json: String, apiHost: String): RemoteApk? {
        val candidates = mutableListOf<RemoteApk>()
        var cursor = 0
        while (true) {
            val open = json.indexOf('{', cursor)
            if (open < 0) break
            // A -1 ends the scan, so an unterminated trailing object is dropped along with
            // anything after it.
            val close = matchBrace(json, open)
            if (close < 0) break
            val item = json.substring(open + 1, close)
            val name = stringOf(item, "name")
            // stringOf returns an empty string when the key is absent, which fails this suffix
            // test and skips the entry.
            if (name.endsWith(".apk", ignoreCase = true)) {
                val size = longOf(item, "size")
                // Trailing slashes are trimmed from apiHost so exactly one slash joins it to the
                // fixed path.
                val url = stringOf(item, "download_url").ifEmpty {
                    "${apiHost.trimEnd('/')}/raw/branch/main/xztv/$name"
                }
                candidates += RemoteApk(name, size, url)
            }
            cursor = close + 1
        }
        return pickBest(candidates)
    }

    fun pickBest(candidates: List<RemoteApk>): RemoteApk? =
        candidates.maxWithOrNull(comparator)

    /** Orders by version, then release over other builds over debug, then size, then name. */
    val comparator = Comparator<RemoteApk> { first, second ->
        val versionCompare =
            compareVersion(versionFromName(first.name), versionFromName(second.name))
        // Names without a V-version yield an empty string, which ranks below any real version. For
        // example, V1.2 against V1.10 compares [1,2] with [1,10], so V1.10 wins.
        if (versionCompare != 0) return@Comparator versionCompare

        val releaseCompare = releaseRank(first.name).compareTo(releaseRank(second.name))
        if (releaseCompare != 0) return@Comparator releaseCompare

        // Size and then name break the remaining ties, so maxWithOrNull gets a total order for
        // distinct names.
        first.sizeBytes.compareTo(second.sizeBytes).takeIf { it != 0 }
            ?: first.name.compareTo(second.name)
    }

    /** Compares the numeric segments of two versions; missing segments count as 0. */
    fun compareVersion(a: String, b: String): Int {
        val left = numbersOf(a)
        val right = numbersOf(b)
        // An empty segment list always loses to a non-empty one, and two empty lists tie.
        if (left.isEmpty() && right.isEmpty()) return 0
        if (left.isEmpty()) return -1
        if (right.isEmpty()) return 1
        val count = maxOf(left.size, right.size)
        for (i in 0 until count) {
            // Padding with 0 makes V1.2 equal to V1.2.0.
            val leftValue = left.getOrElse(i) { 0 }
            val rightValue = right.getOrElse(i) { 0 }
            if (leftValue != rightValue) return leftValue.compareTo(rightValue)
        }
        return 0
    }

    /**
     * Both checks lowercase the name, and "release" is tested first, so a name containing both
     * words ranks 2.
     */
    fun releaseRank(name: String): Int = when {
        name.lowercase().contains("release") -> 2
        name.lowercase().contains("debug") -> 0
        else -> 1
    }

    /**
     * Digit runs too large for Int are dropped by toIntOrNull instead of failing.
     */
    fun numbersOf(version: String): List<Int> =
        Regex("\\d+").findAll(version).mapNotNull { it.value.toIntOrNull() }.toList()

    /**
     * The match is case-sensitive on V and keeps at most three segments. For example,
     * xztv-V2.3.1-release.apk yields V2.3.1.
     */
    fun versionFromName(name: String): String =
        Regex("V\\d+\\.\\d+(?:\\.\\d+)?").find(name)?.value.orEmpty()

    /** Reads the string value of a key from a flat JSON object without a parser. */
    private fun stringOf(json: String, key: String): String {
        val keyIndex = json.indexOf("\"$key\"")
        if (keyIndex < 0) return ""
        // The colon search starts just past the quoted key, which is key.length + 2 characters
        // long.
        val colon = json.indexOf(':', keyIndex + key.length + 2)
        if (colon < 0) return ""
        val open = json.indexOf('"', colon)
        if (open < 0) return ""
        val close = json.indexOf('"', open + 1)
        if (close < 0) return ""
        // The value ends at the next quote character, and only the \/ escape is turned back into a
        // slash.
        return json.substring(open + 1, close).replace("\\/", "/")
    }

    /** Reads the numeric value of a key, quoted or not; 0 when missing. */
    private fun longOf(json: String, key: String): Long {
        val keyIndex = json.indexOf("\"$key\"")
        if (keyIndex < 0) return 0L
        val colon = json.indexOf(':', keyIndex + key.length + 2)
        if (colon < 0) return 0L
        val digits = StringBuilder()
        // Leading spaces and quotes are skipped, and reading stops at the first other character
        // once digits have begun. So "size": "123" gives 123, while a leading sign or other
        // character gives 0.
        for (i in colon + 1 until json.length) {
            val c = json[i]
            when {
                c.isDigit() -> digits.append(c)
                digits.isNotEmpty() -> break
                c != ' ' && c != '"' -> break
            }
        }
        // A digit run that overflows Long also yields 0.
        return digits.toString().toLongOrNull() ?: 0L
    }

    /** Index of the brace closing the one at [open], skipping braces in strings; -1 if none. */
    private fun matchBrace(text: String, open: Int): Int {
        // Depth becomes 1 on the opening brace itself, and the match is the brace that brings it
        // back to 0.
        var depth = 0
        var inString = false
        var escaped = false
        var i = open
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                when {
                    // The character after a backslash is consumed here, so an escaped quote does
                    // not end the string.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
            } else {
                when (c) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> {
                        depth--
                        if (depth == 0) return i
                    }
                }
            }
            i++
        }
        return -1
    }
}
