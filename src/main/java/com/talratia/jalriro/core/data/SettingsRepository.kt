/*
 * Exposes app settings as a flow or a one-shot read, changed through transforms applied to the
 * current value.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.AppSettings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    val settings: Flow<AppSettings>
    suspend fun current(): AppSettings
    suspend fun update(transform: AppSettings.() -> AppSettings)
    val defaultDownloadDir: String
}
