/*
 * Holds every user preference as one immutable value with a default for each field, so a bare
 * AppSettings() yields a complete starting configuration. As a data class it gets generated
 * equals, hashCode and copy. A single setting is changed by copying: settings.copy(maxTasksWifi =
 * 6) keeps all other fields as they were.
 */
package com.talratia.jalriro.core.model

/**
 * Equality compares every field, including pinnedFolders by list contents, so two instances differ
 * if any one preference differs. Each instance built with defaults creates its own CaptionStyle().
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val accent: ThemeAccent = ThemeAccent.MINT,
    val amoled: Boolean = false,
    val dynamicColor: Boolean = false,
    val downloadDir: String = "",
    val maxTasksWifi: Int = 4,
    val maxTasksMobile: Int = 2,
    val speedLimitKbps: Int = 0,
    val allowMobileData: Boolean = true,
    val notifyProgress: Boolean = true,
    val notifyCompleted: Boolean = true,
    val notifyRecommended: Boolean = true,
    val notifyTools: Boolean = true,
    val toolbarNotification: Boolean = false,
    val vaultPin: String? = null,
    val language: String = "en",
    val contentRegion: String = "",
    val playbackSpeed: Float = 1f,
    val playHistory: Boolean = true,
    val resumePlayback: Boolean = true,
    val seekStepSec: Int = 10,
    val holdSpeed: Float = 2f,
    val gestureBrightness: Boolean = true,
    val gestureVolume: Boolean = true,
    val gestureSeek: Boolean = true,
    val gestureHoldSpeed: Boolean = true,
    val gestureDoubleTap: Boolean = true,
    val videoEndMode: VideoEndMode = VideoEndMode.REPEAT_ONE,
    val keepScreenOn: Boolean = true,
    val autoSubtitles: Boolean = true,
    val saveSubtitles: Boolean = true,
    val defaultQuality: String = "ASK",
    val sponsorBlock: Boolean = true,
    val pinnedFolders: List<Long> = emptyList(),
    val backgroundPlay: Boolean = false,
    val autoPip: Boolean = true,
    val autoplayNext: Boolean = true,
    val showTrending: Boolean = false,
    val onboarded: Boolean = false,
    val analyticsEnabled: Boolean = true,
    val captionStyle: CaptionStyle = CaptionStyle(),
)
