/*
 * Suspending pager helper that animates to the given page. Call it from a coroutine.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToPageAnimated(page: Int) {
    animateScrollToPage(page)
}
