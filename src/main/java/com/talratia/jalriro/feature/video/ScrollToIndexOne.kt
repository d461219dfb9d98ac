/*
 * Snaps the lazy list, unanimated, to the item at index one.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToIndexOne(state: LazyListState) = state.scrollToItem(1)
