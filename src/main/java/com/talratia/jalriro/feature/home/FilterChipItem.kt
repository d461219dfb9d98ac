/*
 * Acts as a lazy-list item body: it takes the pair at index, compares its filter with the one read
 * from uiState, and passes the label, selection flag and a remembered FilterAction to QtChip.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.designsystem.QtChip
import com.talratia.jalriro.core.model.SearchFilter

// Renders one chip per (filter, label) pair; the chip is selected when it matches the current filter.
class FilterChipItem(
    private val items: List<Any?>,
    private val viewModel: YouTubeSearchViewModel,
    private val uiState: State<Any?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items must hold SearchFilter-to-label pairs, and index must be in range.
        val (filter, label) = items[index] as Pair<SearchFilter, String>
        val selected = youTubeTabUi(uiState).filter == filter
        // Keyed on viewModel and filter.ordinal, so recompositions reuse one SetFilterAction until
        // either changes.
        val onClick = remember(viewModel, filter.ordinal) { SetFilterAction(viewModel, filter) }
        QtChip(label, selected, onClick)
    }
}
