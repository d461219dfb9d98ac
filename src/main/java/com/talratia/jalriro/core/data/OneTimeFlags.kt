/*
 * Named boolean markers.
 */
package com.talratia.jalriro.core.data

/**
 * Flags can be checked and set, but this interface offers no way to clear one.
 */
interface OneTimeFlags {
    fun isSet(name: String): Boolean
    fun set(name: String)
}
