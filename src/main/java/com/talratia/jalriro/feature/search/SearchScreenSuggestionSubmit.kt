/*
 * Wraps one search suggestion and its callbacks as a no-argument function that forwards them to
 * submit.
 */
package com.talratia.jalriro.feature.search

internal class SearchScreenSuggestionSubmit(
    private val s: String,
    private val onDownloadUrl: (String) -> Unit,
    private val vm: SearchViewModel,
    private val onSearch: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = submit(onDownloadUrl, vm, onSearch, s)
}
