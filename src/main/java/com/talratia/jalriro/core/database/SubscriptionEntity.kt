/*
 * One subscription row, with url as the primary key so each url is stored once, and lastVideo
 * defaults to null.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey val url: String,
    val name: String,
    val avatar: String?,
    val subscribedAt: Long,
    val lastVideo: String? = null,
)
