/*
 * A followed channel: its URL, name, avatar and when it was followed.
 */
package com.talratia.jalriro.core.model

data class Subscription(
    val url: String,
    val name: String,
    val avatar: String?,
    val subscribedAt: Long,
)
