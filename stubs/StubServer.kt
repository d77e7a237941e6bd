/*
 * STAND-IN, not part of the app: one small HTTP server on loopback in place of the servers that the
 * app talks to and that cannot be reached here (the channel sources, the update listing and its
 * files, the programme guide and its logos). It serves the files of one folder:
 *  - GET /{owner}/{repo}/raw/branch/{ref}/{path}: the file {owner}/{repo}/{path} of the folder, and
 *    any other path: the file at that path. Each answer carries ETag and Last-Modified, and a
 *    matching If-None-Match or If-Modified-Since gets 304.
 *  - GET /api/v1/repos/{owner}/{repo}/contents/{dir}: the files of {owner}/{repo}/{dir} as a
 *    contents listing (JSON array of name, path, type, size, download_url).
 *  - GET /?ch={name}&date={date}: that channel's guide for that day, taken from the folder's
 *    epg.txt ("channel,date,HH:mm,title" lines), as JSON.
 *  - anything it does not hold: 404.
 * The app's fixed hosts reach it through the JVM's http.proxyHost and http.proxyPort (useAsProxy),
 * which put the whole URL in the request line; AppConfig's URLs can also point at baseUrl.
 * Run alone: kotlin stubs.StubServerKt <folder> [port].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

class StubServer(private val root: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Every request path seen, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.start()
    }

    /** Sends the JVM's plain-HTTP traffic for other hosts here. */
    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    override fun close() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val path = uri.path ?: "/"
        requests += path
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        when {
            path.startsWith("/api/v1/repos/") -> listing(ex, path.removePrefix("/api/v1/repos/").split('/'))
            "ch" in query && "date" in query -> guide(ex, query.getValue("ch"), query.getValue("date"))
            else -> file(ex, path)
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun inRoot(relative: String): File? {
        val f = File(root, relative).canonicalFile
        return f.takeIf { it.path.startsWith(root.canonicalPath) }
    }

    private fun file(ex: HttpExchange, path: String) {
        val parts = path.trim('/').split('/')
        val relative = if (parts.size > 5 && parts[2] == "raw" && parts[3] == "branch") {
            (listOf(parts[0], parts[1]) + parts.drop(5)).joinToString("/")
        } else path.trim('/')
        val f = inRoot(relative)?.takeIf { it.isFile } ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        val bytes = f.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) } + "\""
        val modified = f.lastModified() / 1000 * 1000
        ex.responseHeaders.add("ETag", etag)
        ex.responseHeaders.add("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)))
        val ifNoneMatch = ex.requestHeaders.getFirst("If-None-Match")
        val ifModifiedSince = ex.requestHeaders.getFirst("If-Modified-Since")?.let {
            runCatching { ZonedDateTime.parse(it, HTTP_DATE).toInstant().toEpochMilli() }.getOrNull()
        }
        val unchanged = if (ifNoneMatch != null) ifNoneMatch == etag else ifModifiedSince != null && modified <= ifModifiedSince
        if (unchanged) {
            ex.sendResponseHeaders(304, -1)
            return
        }
        val type = when (f.extension.lowercase()) {
            "txt" -> "text/plain"
            "json" -> "application/json"
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            "wav" -> "audio/wav"
            else -> "application/octet-stream"
        }
        send(ex, 200, type, bytes)
    }

    private fun listing(ex: HttpExchange, parts: List<String>) {
        if (parts.size < 4 || parts[2] != "contents") return send(ex, 404, "text/plain", "not found".toByteArray())
        val (owner, repo) = parts
        val dir = parts.drop(3).filter { it.isNotEmpty() }.joinToString("/")
        val folder = inRoot("$owner/$repo/$dir")?.takeIf { it.isDirectory }
            ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        val host = ex.requestURI.rawAuthority ?: ex.requestHeaders.getFirst("Host")
        val items = folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.joinToString(",") { f ->
            "{\"name\":${json(f.name)},\"path\":${json("$dir/${f.name}")},\"type\":\"file\",\"size\":${f.length()}," +
                "\"download_url\":${json("http://$host/$owner/$repo/raw/branch/main/$dir/${f.name}")}}"
        }
        send(ex, 200, "application/json", "[$items]".toByteArray())
    }

    private fun guide(ex: HttpExchange, channel: String, date: String) {
        val programs = inRoot("epg.txt")?.takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.split(',', limit = 4) }
            .filter { it.size == 4 && it[0] == channel && it[1] == date }
        if (programs.isEmpty()) return send(ex, 404, "application/json", "{\"epg_data\":[]}".toByteArray())
        val list = programs.joinToString(",") { "{\"start\":${json(it[2])},\"title\":${json(it[3])}}" }
        send(ex, 200, "application/json",
            "{\"channel_name\":${json(channel)},\"date\":${json(date)},\"epg_data\":[$list]}".toByteArray())
    }

    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME
    }
}

fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(0) { "stubs/sample" }), args.getOrNull(1)?.toInt() ?: 8080)
    println("stub server on ${server.baseUrl}, serving ${args.getOrElse(0) { "stubs/sample" }}")
    Thread.currentThread().join()
}
