package top.pelriria.xztv.core

import java.security.MessageDigest

object Hash {
    /** Lowercase hex SHA-256 of the bytes. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
