/*
 * Forwards every settings operation unchanged to a SettingsDataSource, so storage, defaults and
 * update behaviour all come from that source.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.datastore.SettingsDataSource
import com.talratia.jalriro.core.model.AppSettings
import kotlinx.coroutines.flow.Flow

class SettingsRepositoryImpl(
    private val source: SettingsDataSource,
) : SettingsRepository {
    override val settings: Flow<AppSettings> = source.settings
    override suspend fun current(): AppSettings = source.current()
    override suspend fun update(transform: AppSettings.() -> AppSettings) = source.update(transform)
    /**
     * This is a getter rather than a stored field, so every read asks the source again.
     */
    override val defaultDownloadDir: String
        get() = source.defaultDownloadDir
}
