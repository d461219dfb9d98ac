/*
 * Passes one history query to the view model's forget when invoked.
 */
package com.talratia.jalriro.feature.search

internal class SearchScreenHistoryForget(
    private val vm: SearchViewModel,
    private val q: String,
) : () -> Unit {
    override fun invoke() { vm.forget(q) }
}
