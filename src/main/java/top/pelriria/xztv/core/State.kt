/*
 * The saved channel list of the role whose session is open, kept in the Store under that role's
 * keys so each role's list, validators, last error and backup stay apart. currentRole lives in the
 * Store too, so a screen opened in a new process reads the same session. backup copies the current
 * list with its hash and validators aside, and restoreBackup puts that copy back.
 */
package top.pelriria.xztv.core

import org.json.JSONArray
import org.json.JSONObject

class State(private val store: Store) {

    var currentRole: Role
        get() = Role.fromKey(store.getString(KEY_ROLE)) ?: Role.NORMAL
        private set(value) = store.putString(KEY_ROLE, value.key)

    fun beginSession(role: Role) {
        currentRole = role
    }

    private fun key(field: String, role: Role = currentRole) = "state_${role.key}_$field"

    fun savedChannels(): List<Channel> = decode(store.getString(key(CHANNELS)))
    fun hasSnapshot(): Boolean = store.contains(key(CHANNELS))
    fun sha256(): String? = store.getString(key(SHA256))
    fun etag(): String? = store.getString(key(ETAG))
    fun lastModified(): String? = store.getString(key(LAST_MODIFIED))

    /** The last check's error, or null when it succeeded. */
    fun lastError(): String? = store.getString(key(ERROR))

    fun markError(msg: String) = store.putString(key(ERROR), msg)

    /** A check that reached the source clears the last error. */
    fun markChecked(now: Long) {
        store.putLong(key(CHECKED_AT), now)
        store.remove(key(ERROR))
    }

    fun savePlaylist(
        channels: List<Channel>,
        sha256: String?,
        etag: String?,
        lastModified: String?,
        fetchedAt: Long,
    ) {
        store.putString(key(CHANNELS), encode(channels))
        store.putString(key(SHA256), sha256)
        store.putString(key(ETAG), etag)
        store.putString(key(LAST_MODIFIED), lastModified)
        store.putLong(key(FETCHED_AT), fetchedAt)
        markChecked(fetchedAt)
    }

    /** Copies the current list, its hash and validators aside; nothing is copied before a first save. */
    fun backup() {
        if (!hasSnapshot()) return
        SAVED.forEach { store.putString(key(BACKUP + it), store.getString(key(it))) }
    }

    fun hasBackup(): Boolean = store.contains(key(BACKUP + CHANNELS))

    /** Puts the backup back as the current list and returns it; an unreadable backup changes nothing. */
    fun restoreBackup(): List<Channel> {
        val restored = decode(store.getString(key(BACKUP + CHANNELS)))
        if (restored.isNotEmpty()) SAVED.forEach { store.putString(key(it), store.getString(key(BACKUP + it))) }
        return restored
    }

    /** Bytes that the saved lists and backups of every role take. */
    fun cacheBytes(): Long = Role.entries.sumOf { role ->
        listOf(CHANNELS, BACKUP + CHANNELS).sumOf { (store.getString(key(it, role))?.toByteArray()?.size ?: 0).toLong() }
    }

    /** Drops every role's saved lists, backups and check history. */
    fun clearSaved() {
        Role.entries.forEach { role ->
            (SAVED + SAVED.map { BACKUP + it } + listOf(ERROR, CHECKED_AT, FETCHED_AT)).forEach { store.remove(key(it, role)) }
        }
    }

    private fun encode(channels: List<Channel>): String = JSONArray(channels.map { ch ->
        JSONObject().put("name", ch.name).put("group", ch.group).put("lines", JSONArray(ch.lines.map { line ->
            JSONObject().put("url", line.url).put("source", line.source ?: JSONObject.NULL)
                .put("order", line.order).put("headers", JSONObject(line.headers))
        }))
    }).toString()

    private fun decode(text: String?): List<Channel> {
        if (text.isNullOrEmpty()) return emptyList()
        return runCatching {
            val array = JSONArray(text)
            (0 until array.length()).map { i ->
                val ch = array.getJSONObject(i)
                val lines = ch.getJSONArray("lines")
                Channel(ch.getString("name"), ch.getString("group"), (0 until lines.length()).map { j ->
                    val line = lines.getJSONObject(j)
                    val headers = line.optJSONObject("headers")
                    ChannelLine(
                        url = line.getString("url"),
                        source = if (line.isNull("source")) null else line.getString("source"),
                        headers = headers?.keys()?.asSequence()?.associateWith { headers.getString(it) } ?: emptyMap(),
                        order = line.optInt("order"),
                    )
                })
            }
        }.getOrDefault(emptyList())
    }

    companion object {
        const val KEY_ROLE = "state_current_role"
        private const val CHANNELS = "channels"
        private const val SHA256 = "sha256"
        private const val ETAG = "etag"
        private const val LAST_MODIFIED = "last_modified"
        private const val FETCHED_AT = "fetched_at"
        private const val CHECKED_AT = "checked_at"
        private const val ERROR = "error"
        private const val BACKUP = "backup_"
        private val SAVED = listOf(CHANNELS, SHA256, ETAG, LAST_MODIFIED)
    }
}
