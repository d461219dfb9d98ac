/*
 * Holds the subscription feed screen's items, refresh flag and error message.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

data class SubscriptionsUi(
    val items: List<MediaItem>? = null,
    val refreshing: Boolean = false,
    val error: String? = null,
)
