/*
 * Turns a remote JSON payload into flags and texts for maintenance mode, forced updates and a
 * notice. fromJson screens the raw text, parses it into an object, reads each setting by short key
 * with the long key as fallback, swaps blank text for a default and builds an immutable instance;
 * any failure yields null, never a partial config.
 */
package com.talratia.jalriro.desktop

import kotlinx.serialization.json.jsonObject

/**
 * Remote admin configuration parsed from a JSON document.
 */
data class RemoteAdminConfig(
    // Maintenance
    val maintenance: Boolean = false,
    val maintenanceMsg: String = "N Downloader is currently under scheduled maintenance. Please check our Telegram channel for updates.",

    // Update enforcement
    val forceUpdate: Boolean = false,
    val latestVersion: String = "1.0.8",
    val updateUrl: String      = "https://channel.example/updates",

    // Admin message / notice
    val noticeActive: Boolean = false,
    val noticeId: Int        = 0,
    val noticeTitle: String  = "Official Notice",
    val noticeMsg: String    = "Welcome to N Downloader! Join our Telegram channel for updates.",
    val noticeUrl: String    = "https://channel.example/updates"
) {
    companion object {
        /**
         * Parses config from a raw JSON string.
         * Supports both short keys (m, mm, u, uv, ul, n, nt, nm, nl, ni) and long keys.
         * Returns null for blank or non-object input and on any parse failure.
         */
        fun fromJson(raw: String?): RemoteAdminConfig? {
            // Null input returns null at once; trimming lets whitespace before the brace pass the
            // next check.
            val body = raw?.trim() ?: return null
            // Only text opening an object is parsed, so arrays, scalars and empty strings return
            // null without throwing.
            if (body.isBlank() || !body.startsWith("{")) return null
            // Malformed JSON or a non-object element ends up as null rather than an exception.
            return runCatching {
                // Each flag below is true when its short key equals 1 or its long key is true, so
                // {"m":0,"maintenance":true} still enables maintenance.
                val o = jsonParser.parseToJsonElement(body).jsonObject

                // Maintenance — short key "m" (1/0) or boolean "maintenance"
                val maintenance = o.int("m", 0) == 1 || o.bool("maintenance", false)
                // The long-key lookup is the default of the short-key lookup, so "mm" wins when
                // both exist; a blank result such as "mm":"" still falls back to the fixed
                // message.
                val maintenanceMsg = o.str("mm", o.str("maintenanceMsg",
                    "N Downloader is currently under maintenance."))
                    .ifBlank { "N Downloader is currently under maintenance." }

                // Update — short key "u" (1/0) or boolean "forceUpdate"
                val forceUpdate = o.int("u", 0) == 1 || o.bool("forceUpdate", false)
                // With neither "uv" nor "latestVersion" present, the parsed value is 1.0.9.
                val latestVersion = o.str("uv", o.str("latestVersion", "1.0.9"))
                    .ifBlank { "1.0.9" }
                val updateUrl = o.str("ul", o.str("updateUrl", "https://channel.example/updates"))
                    .ifBlank { "https://channel.example/updates" }

                // Notice — short key "n" (1/0) or boolean "noticeActive"
                val noticeActive = o.int("n", 0) == 1 || o.bool("noticeActive", false)
                // "ni" beats "noticeId", else 1; unlike the strings there is no blank check.
                val noticeId = o.int("ni", o.int("noticeId", 1))
                val noticeTitle = o.str("nt", o.str("noticeTitle", "Official Notice"))
                    .ifBlank { "Official Notice" }
                val noticeMsg = o.str("nm", o.str("noticeMsg",
                    "Welcome to N Downloader! Join our Telegram channel for updates."))
                    .ifBlank { "Welcome to N Downloader! Join our Telegram channel for updates." }
                val noticeUrl = o.str("nl", o.str("noticeUrl", "https://channel.example/updates"))
                    .ifBlank { "https://channel.example/updates" }

                RemoteAdminConfig(
                    maintenance = maintenance,
                    maintenanceMsg = maintenanceMsg,
                    forceUpdate = forceUpdate,
                    latestVersion = latestVersion,
                    updateUrl = updateUrl,
                    noticeActive = noticeActive,
                    noticeId = noticeId,
                    noticeTitle = noticeTitle,
                    noticeMsg = noticeMsg,
                    noticeUrl = noticeUrl
                )
            }.getOrNull()
        }
    }
}
