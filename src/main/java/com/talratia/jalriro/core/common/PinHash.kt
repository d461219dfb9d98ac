/*
 * Turns app lock PINs into strings of the form "sha256:<salt>:<hex>" and checks entered PINs
 * against either that form or an unprefixed stored value.
 */
package com.talratia.jalriro.core.common

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * App lock PINs hashed as salted, stretched SHA-256.
 * Stored values without the hash prefix are compared as plain text in constant time.
 */
object PinHash {
    private const val PREFIX = "sha256:"

    fun hash(pin: String, salt: String = newSalt()): String = "$PREFIX$salt:${digest(salt, pin)}"

    fun matches(pin: String, stored: String?): Boolean {
        if (stored == null) return false
        if (!isHashed(stored)) {
            return MessageDigest.isEqual(pin.toByteArray(), stored.toByteArray())
        }
        // The limit of 2 keeps any later colons inside the hash part, and a value with no colon
        // after the prefix is rejected.
        val parts = stored.removePrefix(PREFIX).split(':', limit = 2)
        if (parts.size != 2) return false
        val (salt, hash) = parts
        return MessageDigest.isEqual(digest(salt, pin).toByteArray(), hash.toByteArray())
    }

    fun isHashed(stored: String): Boolean = stored.startsWith(PREFIX)

    /**
     * 16 random bytes give a 32-character hex salt.
     */
    private fun newSalt(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun digest(salt: String, pin: String): String {
        // The salt comes first, so salt "ab" and PIN "1234" start from the bytes of "ab1234".
        var bytes = (salt + pin).toByteArray()
        // Stretch the hash with 5,000 SHA-256 rounds.
        repeat(5_000) { bytes = MessageDigest.getInstance("SHA-256").digest(bytes) }
        // Each byte becomes two lowercase hex digits, so 32 digest bytes yield 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
