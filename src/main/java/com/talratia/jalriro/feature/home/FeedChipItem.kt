/*
 * Renders the feed category chip at a lazy-list index. The chip is marked selected when its
 * category equals the current category state, and clicking it selects that category through the
 * view model.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.data.FeedCategory
import com.talratia.jalriro.core.designsystem.QtChip

internal class FeedChipItem(
    private val items: List<FeedCategory>,
    private val vm: HomeViewModel,
    private val categoryState: State<FeedCategory?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c = items[index]
        // Reading categoryState.value here makes the chip recompose when the selection changes.
        // The click action is remembered per view model and category, so recomposition reuses it.
        QtChip(
            c.label,
            c == categoryState.value,
            remember(vm, c) { SelectCategoryAction(vm, c) },
        )
    }
}
