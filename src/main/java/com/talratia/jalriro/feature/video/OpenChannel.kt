/*
 * Wraps a channel subscription as a no-argument callback that passes its URL to onChannel.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.Subscription

internal class OpenChannel(
    private val onChannel: (String) -> Unit,
    private val channel: Subscription
) : () -> Unit {
    override fun invoke() = onChannel(channel.url)
}
