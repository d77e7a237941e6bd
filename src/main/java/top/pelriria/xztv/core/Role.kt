/*
 * Role keys; fromKey returns null for a null or unknown key.
 */
package top.pelriria.xztv.core

enum class Role(val key: String) {
    ADMIN("admin"),
    NORMAL("normal");

    companion object {
        fun fromKey(key: String?): Role? = entries.firstOrNull { it.key == key }
    }
}
