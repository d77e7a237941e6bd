/*
 * Login and the session of this device. A password is right for a role when its hash under that
 * role's salt equals the role's built-in hash, so the password decides the role. The session
 * stores the role with the device it was opened on and counts only on that device.
 */
package top.pelriria.xztv.core

class Auth(private val store: Store, private val deviceIdProvider: () -> String) {

    /** Opens a session for the role that this password belongs to; null when it fits none. */
    fun login(password: String): Role? {
        val role = Role.entries.firstOrNull { Roles.passwordHash(it, password) == Roles.builtinHash(it) }
            ?: return null
        store.putString(KEY_SESSION_ROLE, role.key)
        store.putString(KEY_SESSION_DEVICE, deviceIdProvider())
        return role
    }

    private fun session(deviceId: String): Role? =
        if (store.getString(KEY_SESSION_DEVICE) == deviceId) Role.fromKey(store.getString(KEY_SESSION_ROLE)) else null

    fun hasSession(deviceId: String): Boolean = session(deviceId) != null

    /** The session's role on this device; without one, the role with the fewest rights. */
    fun sessionRole(deviceId: String): Role = session(deviceId) ?: Role.NORMAL

    fun clearSession() {
        store.remove(KEY_SESSION_ROLE)
        store.remove(KEY_SESSION_DEVICE)
    }

    companion object {
        const val KEY_SESSION_ROLE = "auth_session_role"
        const val KEY_SESSION_DEVICE = "auth_session_device"
    }
}
