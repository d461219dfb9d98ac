/*
 * Builds the desktop SettingsDataSource from a file-backed preferences DataStore and a default
 * download path taken from DesktopDirs.
 */
package com.talratia.jalriro.core.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.talratia.jalriro.core.common.DesktopDirs
import java.io.File
import okio.Path.Companion.toOkioPath
import org.koin.core.scope.Scope

fun createSettingsDataSource(scope: Scope): SettingsDataSource {
    // produceFile must yield an okio Path, so the java.io.File under DesktopDirs.data is converted
    // with toOkioPath.
    val dataStore = PreferenceDataStoreFactory.createWithPath(
        produceFile = {
            File(DesktopDirs.data, "settings.preferences_pb").toOkioPath()
        }
    )

    return SettingsDataSource(
        dataStore = dataStore,
        defaultDownloadDir = DesktopDirs.downloads.absolutePath,
    )
}
