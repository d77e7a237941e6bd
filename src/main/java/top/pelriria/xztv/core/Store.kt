/*
 * The key-value storage that the app's settings and saved state go through. PrefsStore backs it
 * with SharedPreferences; everything above it reads and writes plain strings and numbers by key.
 */
package top.pelriria.xztv.core

/** 轻量 kv 存储。 */
interface Store {
    fun getString(key: String, def: String? = null): String?
    /** null deletes the key. */
    fun putString(key: String, value: String?)
    fun getLong(key: String, def: Long): Long
    fun putLong(key: String, value: Long)
    fun getInt(key: String, def: Int): Int
    fun putInt(key: String, value: Int)
    fun remove(key: String)
    fun contains(key: String): Boolean
}
