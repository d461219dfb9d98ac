/*
 * Builds the app's Room database as a single file in the desktop data directory, using the bundled
 * SQLite driver.
 */
package com.talratia.jalriro.core.database

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.talratia.jalriro.core.common.DesktopDirs
import kotlinx.coroutines.Dispatchers
import org.koin.core.scope.Scope
import java.io.File

fun buildDatabase(scope: Scope): JalriRoDatabase {
    val file = File(DesktopDirs.data, "jalriro.db").absolutePath
    // Queries run on Dispatchers.IO, and a schema downgrade drops and recreates the tables, so
    // stored rows are lost.
    return Room.databaseBuilder<JalriRoDatabase>(name = file)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .fallbackToDestructiveMigrationOnDowngrade(true)
        .build()
}
