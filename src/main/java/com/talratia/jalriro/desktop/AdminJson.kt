/*
 * The JSON reading RemoteAdminConfig.fromJson uses: one lenient parser, and lookups of an int, a
 * string or a boolean by key that fall back to a default when the key is missing, null or of
 * another kind.
 */
package com.talratia.jalriro.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal val jsonParser = Json { isLenient = true; ignoreUnknownKeys = true }

internal fun JsonObject.int(key: String, default: Int): Int =
    (this[key] as? JsonPrimitive)?.intOrNull ?: default

internal fun JsonObject.str(key: String, default: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: default

internal fun JsonObject.bool(key: String, default: Boolean): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: default
