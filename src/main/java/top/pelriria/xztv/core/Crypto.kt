/*
 * Derives a key with PBKDF2 using HMAC-SHA256 and returns it as lowercase hex, with the salt taken
 * as UTF-8 bytes.
 */
package top.pelriria.xztv.core

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Crypto {
    /** Hex-encoded PBKDF2-HMAC-SHA256 derivation. */
    fun pbkdf2Hex(password: String, salt: String, iterations: Int, keyLengthBits: Int): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8),
                iterations, keyLengthBits)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val bytes = factory.generateSecret(spec).encoded
        val sb = StringBuilder(bytes.size * 2)
        // Masking with 0xff keeps negative bytes as two hex digits, so a 256-bit key gives 64
        // characters.
        for (b in bytes) sb.append("%02x".format(b.toInt() and 0xff))
        return sb.toString()
    }
}
