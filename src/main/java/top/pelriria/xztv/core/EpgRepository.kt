/*
 * Caches per-channel EPG schedules and channel logos fetched over HTTP from URL templates via
 * EpgParser. Schedules live only in a small in-memory map, while logos are looked up in memory,
 * then in a file under the logos directory, then over the network. Both maps remove and re-insert
 * on every store, so the first key is always the eviction victim. Until init runs, diskFile
 * returns null and logos stay memory-only.
 */
package top.pelriria.xztv.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object EpgRepository {
    private const val MEMORY_LIMIT  = 6
    private const val LOGO_MEMORY_LIMIT = 24
    const val LOGO_DISK_LIMIT   = 200
    const val LOGO_DISK_BYTES   = 8 * 1024 * 1024
    /**
     * Insertion-ordered, so keys.first() is the channel stored longest ago; readers and writers
     * synchronize on the map itself.
     */
    private val scheduleCache = LinkedHashMap<String, EpgParser.Schedule>()
    private val logoCache     = LinkedHashMap<String, Bitmap>()
    private var logoDir: File? = null

    fun init(cacheDir: File) {
        logoDir = File(cacheDir, "logos").apply { if (!exists()) mkdirs() }
    }

    /** 内存中的节目单（同频道多次切台不重拉）*/
    fun cachedSchedule(channel: String): EpgParser.Schedule? = synchronized(scheduleCache) { scheduleCache[channel] }

    /**
     * Returns null on blank input, network failure or an empty parse, and in those cases leaves
     * any earlier cached schedule in place.
     */
    fun fetchSchedule(channel: String, template: String, date: String = EpgParser.today(),
                      timeoutMs: Int = 8000): EpgParser.Schedule? {
        if (channel.isBlank() || template.isBlank()) return null
        val json = httpGet(EpgParser.buildUrl(template, channel, date), timeoutMs) ?: return null
        val s = EpgParser.parse(json)
        if (s.isEmpty) return null
        synchronized(scheduleCache) {
            // Removing first moves a re-fetched channel to the end, since plain assignment keeps
            // its old position; with 6 cached, adding a seventh drops the oldest to stay at 6.
            scheduleCache.remove(channel)
            scheduleCache[channel] = s
            while (scheduleCache.size > MEMORY_LIMIT) scheduleCache.remove(scheduleCache.keys.first())
        }
        return s
    }

    fun clearSchedules() { synchronized(scheduleCache) { scheduleCache.clear() } }

    /** 台标：内存 → 磁盘 → HTTP；HTTP 成功才写磁盘 */
    fun cachedLogo(channel: String): Bitmap? = synchronized(logoCache) { logoCache[channel] }

    fun loadLogo(channel: String, template: String, timeoutMs: Int = 8000): Bitmap? {
        if (channel.isBlank() || template.isBlank()) return null
        synchronized(logoCache) { logoCache[channel]?.let { return it } }
        val file = diskFile(channel)
        // Zero-length files are skipped, and a file that fails to decode is deleted so the code
        // falls through to the HTTP fetch.
        if (file != null && file.isFile && file.length() > 0) {
            BitmapFactory.decodeFile(file.absolutePath)?.let { putMemory(channel, it); return it }
            file.delete() // 坏文件
        }
        val bytes = httpBytes(EpgParser.buildLogoUrl(template, channel), timeoutMs) ?: return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        putMemory(channel, bmp)
        // Only bytes that decoded successfully are written, and write failures are swallowed, so
        // the bitmap is still returned and kept in memory.
        runCatching { file?.writeBytes(bytes) }
        trimDisk()
        return bmp
    }

    private fun putMemory(channel: String, bmp: Bitmap) {
        synchronized(logoCache) {
            logoCache.remove(channel)
            logoCache[channel] = bmp
            while (logoCache.size > LOGO_MEMORY_LIMIT) logoCache.remove(logoCache.keys.first())
        }
    }

    private fun diskFile(channel: String): File? = logoDir?.let { File(it, "${hash(channel)}.png") }

    /**
     * Keeps the first 12 digest bytes, giving a 24-character lowercase hex file name for any
     * channel string.
     */
    private fun hash(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return d.take(12).joinToString("") { "%02x".format(it) }
    }

    /** 台标磁盘池：超 LOGO_DISK_LIMIT 张或 LOGO_DISK_BYTES 时按修改时间淘汰最旧的 */
    fun trimDisk() {
        val files = logoDir?.listFiles() ?: return
        // Oldest modification time comes first, so deletion starts with the least recently written
        // logos.
        val sorted = files.sortedBy { it.lastModified() }
        var size = sorted.sumOf { it.length() }
        if (sorted.size <= LOGO_DISK_LIMIT && size <= LOGO_DISK_BYTES) return
        val it = sorted.iterator()
        while (it.hasNext() && (logoDir?.listFiles()?.size ?: 0) > LOGO_DISK_LIMIT || size > LOGO_DISK_BYTES) {
            val f = if (it.hasNext()) it.next() else break
            size -= f.length(); f.delete()
        }
    }

    fun logoCacheBytes(): Long = logoDir?.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * Returns the bytes freed, summing each file's length before deleting it.
     */
    fun clearLogos(): Long {
        synchronized(logoCache) { logoCache.clear() }
        val dir = logoDir ?: return 0L
        var freed = 0L
        dir.listFiles()?.forEach { freed += it.length(); it.delete() }
        return freed
    }

    private fun httpGet(url: String, timeoutMs: Int): String? =
        httpBytes(url, timeoutMs)?.toString(Charsets.UTF_8)

    /**
     * A non-2xx status or any exception, such as a bad URL or a timeout, yields null, and the
     * connection is disconnected in every case; timeoutMs applies separately to connect and to
     * read.
     */
    private fun httpBytes(url: String, timeoutMs: Int): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0 Safari/537.36")
                instanceFollowRedirects = true
            }
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
