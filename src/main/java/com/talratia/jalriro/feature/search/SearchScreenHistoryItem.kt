/*
 * Draws one history row in a lazy list. The item at the given index becomes the row text.
 * Remembered wrappers let the row either submit the query or forget it through the view model.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.designsystem.icon.QtIcons

class SearchScreenHistoryItem(
    private val items: List<*>,
    private val onDownloadUrl: (String) -> Unit,
    private val vm: SearchViewModel,
    private val onSearch: (String) -> Unit,
) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope, index: Int) {
        // Items must be Strings, since any other element throws ClassCastException here.
        val q = items[index] as String
        SuggestionRow(
            icon = QtIcons.history,
            text = q,
            onSubmit = remember(q, onDownloadUrl, vm, onSearch) {
                SearchScreenHistorySubmit(q, onDownloadUrl, vm, onSearch)
            },
            onForget = remember(q, vm) {
                SearchScreenHistoryForget(vm, q)
            },
        )
    }
}
