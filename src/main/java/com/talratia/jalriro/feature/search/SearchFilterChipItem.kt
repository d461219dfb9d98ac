/*
 * Renders one filter chip from a list of filter-label pairs, reading the current filter from
 * shared UI state.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import com.talratia.jalriro.core.designsystem.QtChip
import com.talratia.jalriro.core.model.SearchFilter

// One chip of the filter row; selecting it reloads the results with that filter.
internal class SearchFilterChipItem(
    private val items: List<Any?>,
    private val vm: SearchResultsViewModel,
    private val ui: State<ResultsUi>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each entry must be a SearchFilter and label pair, and the cast is unchecked.
        val (f, label) = items[index] as Pair<SearchFilter, String>
        val selected = ui.value.filter == f
        // Keyed on the view model and filter ordinal, so the click lambda is rebuilt only when
        // either changes.
        val onClick = remember(vm, f.ordinal) { { vm.load(f) } }
        QtChip(label, selected, onClick)
    }
}
