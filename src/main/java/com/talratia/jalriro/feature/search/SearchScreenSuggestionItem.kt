/*
 * Draws one suggestion row in a lazy list. The item at the given index becomes the row text.
 * Remembered wrappers let the row either submit the suggestion or copy it into the field delegate.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.talratia.jalriro.core.designsystem.icon.QtIcons

class SearchScreenSuggestionItem(
    private val items: List<*>,
    private val onDownloadUrl: (String) -> Unit,
    private val vm: SearchViewModel,
    private val onSearch: (String) -> Unit,
    private val fieldDelegate: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope, index: Int) {
        // Items must be Strings, since any other element throws ClassCastException here.
        val s = items[index] as String
        SuggestionRow(
            icon = QtIcons.search,
            text = s,
            onSubmit = remember(s, onDownloadUrl, vm, onSearch) {
                SearchScreenSuggestionSubmit(s, onDownloadUrl, vm, onSearch)
            },
            onFill = remember(s) {
                SearchScreenSuggestionFill(s, fieldDelegate)
            },
        )
    }
}
