/*
 * One plain HTTP GET over HttpURLConnection for the channel sources and the update listing. It
 * sends the caller's validators for a conditional GET and hands back the body, the charset the
 * server named and the validators it returned, or notModified for a 304. A bad URL, a failing
 * status or a network error becomes a FetchException whose message is shown to the user.
 */
package top.pelriria.xztv.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Fetch {
    class Response(
        val body: ByteArray,
        val charsetHint: String?,
        val etag: String?,
        val lastModified: String?,
        val notModified: Boolean = false,
    )

    class FetchException(message: String, cause: Throwable? = null) : Exception(message, cause)

    @Throws(FetchException::class)
    fun get(
        url: String,
        userAgent: String,
        headers: Map<String, String> = emptyMap(),
        ifNoneMatch: String? = null,
        ifModifiedSince: String? = null,
        timeoutMs: Int = 15_000,
    ): Response {
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw FetchException("地址无效", e)
        }
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", userAgent)
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            ifNoneMatch?.let { conn.setRequestProperty("If-None-Match", it) }
            ifModifiedSince?.let { conn.setRequestProperty("If-Modified-Since", it) }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return Response(ByteArray(0), null, conn.getHeaderField("ETag") ?: ifNoneMatch,
                    conn.getHeaderField("Last-Modified") ?: ifModifiedSince, notModified = true)
            }
            if (code !in 200..299) throw FetchException("服务器返回 HTTP $code")
            val body = conn.inputStream.use { it.readBytes() }
            val charset = conn.contentType?.split(';')
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
                ?.substringAfter('=')?.trim('"', ' ')
            return Response(body, charset, conn.getHeaderField("ETag"), conn.getHeaderField("Last-Modified"))
        } catch (e: IOException) {
            throw FetchException("网络错误（${e.message ?: e.javaClass.simpleName}）", e)
        } finally {
            conn.disconnect()
        }
    }
}
