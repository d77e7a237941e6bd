/*
 * Backs the Store interface with Android SharedPreferences, mapping each typed get and put
 * directly onto the preferences object. Every write uses apply(), which updates the in-memory
 * values at once and persists to disk asynchronously without waiting.
 */
package top.pelriria.xztv

import android.content.SharedPreferences
import top.pelriria.xztv.core.Store

/** Store 的 SharedPreferences 实现：轻量 kv，重启后仍保留。 */
class PrefsStore(private val prefs: SharedPreferences) : Store {
    override fun getString(key: String, def: String?): String? = prefs.getString(key, def)
    override fun putString(key: String, value: String?) {
        prefs.edit().apply {
            // Putting null deletes the key instead of storing a null, so a later getString returns
            // the caller's default.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }
    override fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)
    override fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
    override fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)
    override fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).apply() }
    override fun remove(key: String) { prefs.edit().remove(key).apply() }
    override fun contains(key: String): Boolean = prefs.contains(key)
}
