/*
 * Draws the subscription at a given lazy list index as a ChannelRow with open and leave callbacks.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talratia.jalriro.core.model.Subscription

internal class ItemContentA(
    private val items: List<Subscription>,
    private val onChannel: (String) -> Unit,
    private val leaving: MutableState<Subscription?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Remembered lambdas stay the same object until their keys change; the leave lambda stores
        // c in the shared leaving state.
        ChannelRow(c, remember(onChannel, c) { { onChannel(c.url) } }, remember(c) { { leaving.value = c } })
    }
}
