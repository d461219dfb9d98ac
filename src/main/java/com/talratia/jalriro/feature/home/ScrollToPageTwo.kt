/*
 * Suspending pager helper that animates to page index 2. Call it from a coroutine.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.scrollToPageTwo() {
    animateScrollToPage(2)
}
