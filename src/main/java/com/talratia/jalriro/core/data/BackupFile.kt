/*
 * Packs the whole app profile into one serializable BackupFile and turns it to and from a compact
 * JSON string. A backup is built by filling the row lists and the settings map from settingsOf,
 * then passing it to encode. A restore runs decode on the text, then applySettings on the current
 * settings to merge the map back in. Both directions share one Json configuration in the companion
 * object. Settings travel as a flat string map, so unknown or bad values fall back to the current
 * ones without failing the whole restore.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.CaptionStyle
import com.talratia.jalriro.core.model.ThemeAccent
import com.talratia.jalriro.core.model.ThemeMode
import com.talratia.jalriro.core.model.VideoEndMode
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Backup / restore. The whole app profile as one JSON file.
 *
 * Format is versioned: the data layer serializes to plain DTOs here.
 *
 * Encoded with kotlinx.serialization so this file is pure Kotlin — no android.*.
 */
@Serializable
data class BackupFile(
    val app: String = "N Downloader",
    val version: Int = 1,
    val createdAt: Long = 0L,
    val history: List<HistoryRow> = emptyList(),
    val watchLater: List<SavedRow> = emptyList(),
    val playlists: List<PlaylistRow> = emptyList(),
    val subscriptions: List<SubscriptionRow> = emptyList(),
    val bookmarks: List<BookmarkRow> = emptyList(),
    val sites: List<SiteRow> = emptyList(),
    val searches: List<SearchRow> = emptyList(),
    val settings: Map<String, String> = emptyMap(),
) {
    /**
     * Every field without a default is required, so a single history row missing key, title,
     * positionMs, durationMs or openedAt makes the whole decode throw.
     */
    @Serializable
    data class HistoryRow(
        val key: String, val title: String, val positionMs: Long, val durationMs: Long,
        val openedAt: Long, val thumbnail: String? = null, val uploader: String? = null,
    )

    /**
     * Omitted optional fields decode to these defaults; because encodeDefaults is off, a row whose
     * values equal them is written without those keys.
     */
    @Serializable
    data class SavedRow(
        val url: String, val title: String, val thumbnail: String? = null,
        val uploader: String = "", val durationSec: Long = -1L, val savedAt: Long = 0L,
    )

    /**
     * Each playlist carries its own items inline, so a restore gets the playlist and its contents
     * together.
     */
    @Serializable
    data class PlaylistRow(
        val name: String, val isMusic: Boolean, val createdAt: Long,
        val source: String? = null, val items: List<PlaylistItemRow> = emptyList(),
    )

    @Serializable
    data class PlaylistItemRow(
        val url: String, val title: String, val thumbnail: String? = null,
        val uploader: String? = null, val durationSec: Long = -1L,
    )

    /**
     * Only url and name are required; avatar and subscribedAt fall back to null and 0.
     */
    @Serializable
    data class SubscriptionRow(
        val url: String, val name: String, val avatar: String? = null, val subscribedAt: Long = 0L,
    )

    @Serializable
    data class BookmarkRow(val title: String, val url: String, val createdAt: Long = 0L)

    @Serializable
    data class SiteRow(val name: String, val url: String)

    /**
     * Searches are stored but never counted by summary.
     */
    @Serializable
    data class SearchRow(val query: String, val searchedAt: Long)

    /** Human-readable "N thing" summary of what the backup holds. */
    fun summary(): String {
        /**
         * Only non-empty lists add a part, and searches and the settings map never add one.
         */
        val parts = buildList {
            if (history.isNotEmpty()) add("${history.size} watched")
            if (watchLater.isNotEmpty()) add("${watchLater.size} watch later")
            if (playlists.isNotEmpty()) add("${playlists.size} playlists")
            if (subscriptions.isNotEmpty()) add("${subscriptions.size} subscriptions")
            if (bookmarks.isNotEmpty()) add("${bookmarks.size} bookmarks")
            if (sites.isNotEmpty()) add("${sites.size} sites")
        }
        /**
         * For example, 3 history rows and 2 sites give "3 watched · 2 sites"; if all six counted
         * lists are empty, the result is just "settings".
         */
        return if (parts.isEmpty()) "settings" else parts.joinToString(" · ")
    }

    companion object {
        /**
         * ignoreUnknownKeys lets a file with extra fields still decode. With encodeDefaults off,
         * values equal to their defaults, such as app and version, are left out of the output.
         * Decoding restores them from the defaults, so the app check below still passes.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; prettyPrint = false }

        /**
         * Output is single-line JSON, since prettyPrint is off.
         */
        fun encode(b: BackupFile): String = json.encodeToString(b)

        fun decode(text: String): BackupFile {
            // Malformed JSON or a missing required field throws here, before the app check runs.
            val parsed = json.decodeFromString<BackupFile>(text)
            // Only the two listed app names are accepted; any other value throws
            // IllegalArgumentException with this message.
            require(parsed.app == "N Downloader" || parsed.app == "JalriRo") { "This isn't an N Downloader backup" }
            return parsed
        }

        /** Serialize the settings fields into a string map. */
        fun settingsOf(s: AppSettings): Map<String, String> = mapOf(
            "themeMode" to s.themeMode.name,
            "accent" to s.accent.name,
            "amoled" to s.amoled.toString(),
            "dynamicColor" to s.dynamicColor.toString(),
            "maxTasksWifi" to s.maxTasksWifi.toString(),
            "maxTasksMobile" to s.maxTasksMobile.toString(),
            "speedLimitKbps" to s.speedLimitKbps.toString(),
            "allowMobileData" to s.allowMobileData.toString(),
            "notifyCompleted" to s.notifyCompleted.toString(),
            "notifyRecommended" to s.notifyRecommended.toString(),
            "contentRegion" to s.contentRegion,
            "playbackSpeed" to s.playbackSpeed.toString(),
            "seekStepSec" to s.seekStepSec.toString(),
            "holdSpeed" to s.holdSpeed.toString(),
            "videoEndMode" to s.videoEndMode.name,
            "keepScreenOn" to s.keepScreenOn.toString(),
            "backgroundPlay" to s.backgroundPlay.toString(),
            "autoPip" to s.autoPip.toString(),
            "autoplayNext" to s.autoplayNext.toString(),
            "autoSubtitles" to s.autoSubtitles.toString(),
            "saveSubtitles" to s.saveSubtitles.toString(),
            "defaultQuality" to s.defaultQuality,
            "sponsorBlock" to s.sponsorBlock.toString(),
            "captionStyle" to s.captionStyle.encode(),
        )

        /** Apply a string map onto an AppSettings, keeping current values for anything
         *  missing or unparseable. */
        fun applySettings(s: AppSettings, m: Map<String, String>): AppSettings = s.copy(
            themeMode = m["themeMode"]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: s.themeMode,
            accent = m["accent"]?.let { runCatching { ThemeAccent.valueOf(it) }.getOrNull() } ?: s.accent,
            amoled = m["amoled"].bool(s.amoled),
            dynamicColor = m["dynamicColor"].bool(s.dynamicColor),
            maxTasksWifi = m["maxTasksWifi"].int(s.maxTasksWifi),
            maxTasksMobile = m["maxTasksMobile"].int(s.maxTasksMobile),
            speedLimitKbps = m["speedLimitKbps"].int(s.speedLimitKbps),
            allowMobileData = m["allowMobileData"].bool(s.allowMobileData),
            notifyCompleted = m["notifyCompleted"].bool(s.notifyCompleted),
            notifyRecommended = m["notifyRecommended"].bool(s.notifyRecommended),
            contentRegion = m["contentRegion"] ?: s.contentRegion,
            playbackSpeed = m["playbackSpeed"].float(s.playbackSpeed),
            seekStepSec = m["seekStepSec"].int(s.seekStepSec),
            holdSpeed = m["holdSpeed"].float(s.holdSpeed),
            videoEndMode = m["videoEndMode"]?.let { runCatching { VideoEndMode.valueOf(it) }.getOrNull() } ?: s.videoEndMode,
            keepScreenOn = m["keepScreenOn"].bool(s.keepScreenOn),
            backgroundPlay = m["backgroundPlay"].bool(s.backgroundPlay),
            autoPip = m["autoPip"].bool(s.autoPip),
            autoplayNext = m["autoplayNext"].bool(s.autoplayNext),
            autoSubtitles = m["autoSubtitles"].bool(s.autoSubtitles),
            saveSubtitles = m["saveSubtitles"].bool(s.saveSubtitles),
            defaultQuality = m["defaultQuality"] ?: s.defaultQuality,
            sponsorBlock = m["sponsorBlock"].bool(s.sponsorBlock),
            captionStyle = m["captionStyle"]?.let { CaptionStyle.decode(it) } ?: s.captionStyle,
        )

        /**
         * toBooleanStrictOrNull accepts only exact "true" or "false", so "True" or "1" keep the
         * current value d.
         */
        private fun String?.bool(d: Boolean) = this?.toBooleanStrictOrNull() ?: d
        /**
         * Non-numeric or out-of-range text falls back, e.g. "3000000000" overflows Int, so
         * toIntOrNull yields null and d is kept.
         */
        private fun String?.int(d: Int) = this?.toIntOrNull() ?: d
        /**
         * A value such as "1.5" parses to 1.5f; anything unparseable keeps d.
         */
        private fun String?.float(d: Float) = this?.toFloatOrNull() ?: d
    }
}
