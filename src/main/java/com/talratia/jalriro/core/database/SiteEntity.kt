/*
 * One row of the sites table, where an id left at 0 lets Room assign one on insert.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sites")
data class SiteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val builtIn: Boolean,
    val position: Int,
)
