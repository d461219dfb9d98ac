/*
 * Copies a chosen suggestion into the shared search field state each time it is invoked.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class SearchScreenSuggestionFill(
    private val s: String,
    private val fieldDelegate: MutableState<TextFieldValue>,
) : () -> Unit {
    // Puts the suggestion into the search field with the cursor at its end.
    override fun invoke() {
        // The cursor collapses at index s.length, so for "cat" both ends of the selection sit at
        // 3.
        fieldDelegate.value = TextFieldValue(s, TextRange(s.length))
    }
}
