/*
 * Switches a channel subscription on or off, choosing by the subscribed flag read at call time.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem

/** Toggles the channel's subscription; subscribing stores the header item as a channel under [url]. */
internal suspend fun toggleSubscription(subs: SubscriptionRepository, url: String, h: MediaItem, subscribed: Boolean) {
    // The stored copy takes the page URL and channel kind in place of the header's own.
    if (subscribed) subs.unsubscribe(url) else subs.subscribe(h.copy(url = url, kind = ItemKind.CHANNEL))
}
