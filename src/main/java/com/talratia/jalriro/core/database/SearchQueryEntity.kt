/*
 * The query text is the primary key, which keeps one row per distinct search.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_history")
data class SearchQueryEntity(
    @PrimaryKey val query: String,
    val searchedAt: Long,
)
