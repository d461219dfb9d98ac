/*
 * Holds app-wide popup and remote admin state as StateFlows, keeping dismissals in Java user
 * preferences so they survive restarts; hasActiveModal combines these flows into a single modal
 * check. loadAdminConfig reads the admin config once from the address its setting names.
 */
package com.talratia.jalriro.desktop

import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

object NDownloaderState {
    private val prefs: Preferences =
        Preferences.userRoot().node("com/talratia/jalriro/ndownloader")

    /**
     * Starts true unless a permanent dismissal was stored; a non-permanent dismissal hides it only
     * until the process restarts.
     */
    private val _showTelegramPopup = MutableStateFlow(!prefs.getBoolean("tg_popup_dismissed_v2", false))
    val showTelegramPopup: StateFlow<Boolean> = _showTelegramPopup

    fun dismissTelegramPopup(permanent: Boolean) {
        if (permanent) prefs.putBoolean("tg_popup_dismissed_v2", true)
        _showTelegramPopup.value = false
    }

    private val _adminConfig = MutableStateFlow(RemoteAdminConfig())
    val adminConfig: StateFlow<RemoteAdminConfig> = _adminConfig

    private val _dismissedNoticeId = MutableStateFlow(prefs.getInt("dismissed_notice_id", -1))
    val dismissedNoticeId: StateFlow<Int> = _dismissedNoticeId

    /**
     * Recomputed from the current flow values on every read, so it cannot be observed for changes.
     */
    val hasActiveModal: Boolean get() {
        val c = _adminConfig.value
        // Dismissing notice 3 stores 3; a new config with noticeId 4 shows the notice again.
        val noticeShowing = c.noticeActive && c.noticeMsg.isNotBlank() &&
            _dismissedNoticeId.value != c.noticeId
        return _showTelegramPopup.value || noticeShowing || c.forceUpdate || c.maintenance
    }

    fun dismissNotice(id: Int) {
        prefs.putInt("dismissed_notice_id", id)
        _dismissedNoticeId.value = id
    }

    /**
     * The reset happens before cfg is published, so readers never pair the new config with an old
     * dismissal.
     */
    internal fun updateAdminConfig(cfg: RemoteAdminConfig) {
        // When the notice is turned off, forget the stored dismissal
        if (!cfg.noticeActive) {
            prefs.putInt("dismissed_notice_id", -1)
            _dismissedNoticeId.value = -1
        }
        _adminConfig.value = cfg
    }

    /** The setting that names the admin config's URL: system property first, then environment variable. */
    const val ADMIN_CONFIG_PROPERTY = "jalriro.adminconfig"
    const val ADMIN_CONFIG_ENV = "JALRIRO_ADMIN_CONFIG"

    /**
     * Fetches the admin config with [client] and publishes it; without the setting, or when the
     * fetch fails or the body is no config, nothing changes.
     */
    fun loadAdminConfig(client: OkHttpClient) {
        val url = System.getProperty(ADMIN_CONFIG_PROPERTY) ?: System.getenv(ADMIN_CONFIG_ENV) ?: return
        val body = runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.string() else null }
        }.getOrNull()
        RemoteAdminConfig.fromJson(body)?.let(::updateAdminConfig)
    }
}
