/*
 * Keeps the app settings as flat Preferences DataStore keys and maps them to and from a single
 * AppSettings value. Reads go through settingsFrom, which fills a hard-coded default for any key
 * that is absent or cannot be parsed. Writes go through update, which decodes the stored
 * preferences, applies the caller's transform and writes every field back in one edit. K is the
 * one list of key names shared by both directions. A new AppSettings field must be read in
 * settingsFrom and written in update, or it is never persisted.
 *
 * Registers the settings source with Koin as one shared instance.
 */
package com.talratia.jalriro.core.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.CaptionStyle
import com.talratia.jalriro.core.model.ThemeAccent
import com.talratia.jalriro.core.model.ThemeMode
import com.talratia.jalriro.core.model.VideoEndMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.dsl.module

/**
 * 基于 Preferences DataStore 的设置读写。读取返回映射后的 [AppSettings]；
 * 写入通过 [update] 统一事务修改。
 */
class SettingsDataSource(
    private val dataStore: DataStore<Preferences>,
    val defaultDownloadDir: String,
) {
    /**
     * Emits a complete AppSettings for each DataStore snapshot, so collectors always get every
     * field together, even when only one key changed.
     */
    val settings: Flow<AppSettings> = dataStore.data.map { settingsFrom(it) }

    /**
     * One-shot read that suspends until the first snapshot is available, then stops collecting.
     */
    suspend fun current(): AppSettings = settings.first()

    /**
     * The transform runs on settings decoded from the preferences inside the edit block, not on an
     * earlier flow value, so two overlapping updates each start from the other's result. For
     * example, update { copy(amoled = true) } rewrites every key, but only amoled gets a new
     * value.
     */
    suspend fun update(transform: AppSettings.() -> AppSettings) {
        dataStore.edit { prefs ->
            val s = settingsFrom(prefs).transform()
            // Enums are stored by constant name; if a constant is renamed, the old stored string
            // fails valueOf on read and the default is used.
            prefs[K.theme] = s.themeMode.name
            prefs[K.accent] = s.accent.name
            prefs[K.amoled] = s.amoled
            prefs[K.dynamic] = s.dynamicColor
            // This key is written even when it still holds defaultDownloadDir, so after the first
            // update, a later change to the constructor default no longer reaches this store.
            prefs[K.dir] = s.downloadDir
            prefs[K.wifiTasks] = s.maxTasksWifi
            prefs[K.mobileTasks] = s.maxTasksMobile
            prefs[K.speed] = s.speedLimitKbps
            prefs[K.mobileData] = s.allowMobileData
            prefs[K.nProgress] = s.notifyProgress
            prefs[K.nCompleted] = s.notifyCompleted
            prefs[K.nRecommended] = s.notifyRecommended
            prefs[K.nTools] = s.notifyTools
            prefs[K.toolbar] = s.toolbarNotification
            // A null PIN removes the key instead of storing something, so settingsFrom reads the
            // absent key back as null.
            s.vaultPin?.let { prefs[K.pin] = it } ?: prefs.remove(K.pin)
            prefs[K.language] = s.language
            prefs[K.region] = s.contentRegion
            prefs[K.playbackSpeed] = s.playbackSpeed
            prefs[K.onboarded] = s.onboarded
            prefs[K.analytics] = s.analyticsEnabled
            prefs[K.playHistory] = s.playHistory
            prefs[K.resume] = s.resumePlayback
            prefs[K.seekStep] = s.seekStepSec
            prefs[K.holdSpeed] = s.holdSpeed
            prefs[K.gBrightness] = s.gestureBrightness
            prefs[K.gVolume] = s.gestureVolume
            prefs[K.gSeek] = s.gestureSeek
            prefs[K.gHold] = s.gestureHoldSpeed
            prefs[K.gDoubleTap] = s.gestureDoubleTap
            prefs[K.endMode] = s.videoEndMode.name
            prefs[K.keepScreenOn] = s.keepScreenOn
            prefs[K.autoSubtitles] = s.autoSubtitles
            prefs[K.saveSubtitles] = s.saveSubtitles
            prefs[K.defaultQuality] = s.defaultQuality
            prefs[K.sponsorBlock] = s.sponsorBlock
            // Folder ids are joined with commas, so [3, 17] becomes "3,17". An empty list is
            // stored as "", which splits to [""] on read; toLongOrNull drops that element, giving
            // an empty list again.
            prefs[K.pinnedFolders] = s.pinnedFolders.joinToString(",")
            prefs[K.backgroundPlay] = s.backgroundPlay
            prefs[K.autoPip] = s.autoPip
            prefs[K.autoplayNext] = s.autoplayNext
            prefs[K.showTrending] = s.showTrending
            // CaptionStyle is stored as one string; on read, decode gets null if the key was never
            // written.
            prefs[K.captionStyle] = s.captionStyle.encode()
        }
    }

    /**
     * Each absent key takes the literal default shown. Enum names are wrapped in runCatching so
     * that an unknown stored name falls back to the default instead of throwing out of the
     * settings flow. For example, a stored theme "X" that matches no ThemeMode constant gives
     * ThemeMode.SYSTEM.
     */
    private fun settingsFrom(p: Preferences): AppSettings {
        return AppSettings(
            themeMode = p[K.theme]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
            accent = p[K.accent]?.let { runCatching { ThemeAccent.valueOf(it) }.getOrNull() } ?: ThemeAccent.MINT,
            amoled = p[K.amoled] ?: false,
            dynamicColor = p[K.dynamic] ?: false,
            downloadDir = p[K.dir] ?: defaultDownloadDir,
            maxTasksWifi = p[K.wifiTasks] ?: 4,
            maxTasksMobile = p[K.mobileTasks] ?: 2,
            speedLimitKbps = p[K.speed] ?: 0,
            allowMobileData = p[K.mobileData] ?: true,
            notifyProgress = p[K.nProgress] ?: true,
            notifyCompleted = p[K.nCompleted] ?: true,
            notifyRecommended = p[K.nRecommended] ?: true,
            notifyTools = p[K.nTools] ?: true,
            toolbarNotification = p[K.toolbar] ?: false,
            vaultPin = p[K.pin],
            language = p[K.language] ?: "en",
            contentRegion = p[K.region] ?: "",
            playbackSpeed = p[K.playbackSpeed] ?: 1.0f,
            playHistory = p[K.playHistory] ?: true,
            resumePlayback = p[K.resume] ?: true,
            seekStepSec = p[K.seekStep] ?: 10,
            holdSpeed = p[K.holdSpeed] ?: 2.0f,
            gestureBrightness = p[K.gBrightness] ?: true,
            gestureVolume = p[K.gVolume] ?: true,
            gestureSeek = p[K.gSeek] ?: true,
            gestureHoldSpeed = p[K.gHold] ?: true,
            gestureDoubleTap = p[K.gDoubleTap] ?: true,
            videoEndMode = p[K.endMode]?.let { runCatching { VideoEndMode.valueOf(it) }.getOrNull() } ?: VideoEndMode.REPEAT_ONE,
            keepScreenOn = p[K.keepScreenOn] ?: true,
            autoSubtitles = p[K.autoSubtitles] ?: true,
            saveSubtitles = p[K.saveSubtitles] ?: true,
            defaultQuality = p[K.defaultQuality] ?: "ASK",
            sponsorBlock = p[K.sponsorBlock] ?: true,
            pinnedFolders = p[K.pinnedFolders]?.split(',')
                ?.mapNotNull { it.toLongOrNull() } ?: emptyList(),
            backgroundPlay = p[K.backgroundPlay] ?: false,
            autoPip = p[K.autoPip] ?: true,
            autoplayNext = p[K.autoplayNext] ?: true,
            showTrending = p[K.showTrending] ?: false,
            onboarded = p[K.onboarded] ?: false,
            analyticsEnabled = p[K.analytics] ?: true,
            captionStyle = CaptionStyle.decode(p[K.captionStyle]),
        )
    }

    /**
     * The string names are the on-disk identity of each value. Renaming one leaves the old entry
     * unread, and the setting goes back to its default. Changing a key's type (for example int to
     * float) under the same name makes stored data and key disagree.
     */
    private object K {
        val theme = stringPreferencesKey("theme")
        val accent = stringPreferencesKey("accent")
        val amoled = booleanPreferencesKey("amoled")
        val dynamic = booleanPreferencesKey("dynamic_color")
        val dir = stringPreferencesKey("download_dir")
        val wifiTasks = intPreferencesKey("max_wifi")
        val mobileTasks = intPreferencesKey("max_mobile")
        val speed = intPreferencesKey("speed_limit")
        val mobileData = booleanPreferencesKey("mobile_data")
        val nProgress = booleanPreferencesKey("n_progress")
        val nCompleted = booleanPreferencesKey("n_completed")
        val nRecommended = booleanPreferencesKey("n_recommended")
        val nTools = booleanPreferencesKey("n_tools")
        val toolbar = booleanPreferencesKey("toolbar")
        val pin = stringPreferencesKey("vault_pin")
        val language = stringPreferencesKey("language")
        val region = stringPreferencesKey("region")
        val playbackSpeed = floatPreferencesKey("playback_speed")
        val onboarded = booleanPreferencesKey("onboarded")
        val analytics = booleanPreferencesKey("analytics")
        val playHistory = booleanPreferencesKey("play_history")
        val resume = booleanPreferencesKey("resume_playback")
        val seekStep = intPreferencesKey("seek_step")
        val holdSpeed = floatPreferencesKey("hold_speed")
        val gBrightness = booleanPreferencesKey("g_brightness")
        val gVolume = booleanPreferencesKey("g_volume")
        val gSeek = booleanPreferencesKey("g_seek")
        val gHold = booleanPreferencesKey("g_hold")
        val gDoubleTap = booleanPreferencesKey("g_double_tap")
        val endMode = stringPreferencesKey("video_end_mode")
        val keepScreenOn = booleanPreferencesKey("keep_screen_on")
        val autoSubtitles = booleanPreferencesKey("auto_subtitles")
        val saveSubtitles = booleanPreferencesKey("save_subtitles")
        val defaultQuality = stringPreferencesKey("default_quality")
        val sponsorBlock = booleanPreferencesKey("sponsor_block")
        val pinnedFolders = stringPreferencesKey("pinned_folders")
        val backgroundPlay = booleanPreferencesKey("background_play")
        val autoPip = booleanPreferencesKey("auto_pip")
        val autoplayNext = booleanPreferencesKey("autoplay_next")
        val showTrending = booleanPreferencesKey("show_trending")
        val captionStyle = stringPreferencesKey("caption_style")
    }
}

val datastoreModule = module {
    single { createSettingsDataSource(this) }
}
