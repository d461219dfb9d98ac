/*
 * Maps a grid index to its item and asks the item-aware span function for that item's span,
 * reusing the grid's scope.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts an item-aware lazy-grid `span` lambda into the index-based one the grid wants.
 */
internal class ItemSpanAt(
    private val span: ((LazyGridItemSpanScope, Any?) -> GridItemSpan),
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
