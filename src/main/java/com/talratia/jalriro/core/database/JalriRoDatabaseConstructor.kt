/*
 * Each platform target supplies the actual object Room calls to instantiate JalriRoDatabase.
 */
package com.talratia.jalriro.core.database

import androidx.room.RoomDatabaseConstructor

@Suppress("NO_ACTUAL_FOR_EXPECT")
expect object JalriRoDatabaseConstructor : RoomDatabaseConstructor<JalriRoDatabase> {
    override fun initialize(): JalriRoDatabase
}
