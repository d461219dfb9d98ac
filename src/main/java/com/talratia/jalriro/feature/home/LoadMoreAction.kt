/*
 * Adapts loadMore into a () -> Unit callback; each invocation forwards one call.
 */
package com.talratia.jalriro.feature.home

/**
 * Loads the next page of search results.
 */
internal class LoadMoreAction(private val viewModel: YouTubeSearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
