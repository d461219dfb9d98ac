/*
 * The object Room calls to instantiate JalriRoDatabase; it builds the hand-written JalriRoDatabase_Impl.
 */
package com.talratia.jalriro.core.database

import androidx.room.RoomDatabaseConstructor

object JalriRoDatabaseConstructor : RoomDatabaseConstructor<JalriRoDatabase> {
    override fun initialize(): JalriRoDatabase = JalriRoDatabase_Impl()
}
