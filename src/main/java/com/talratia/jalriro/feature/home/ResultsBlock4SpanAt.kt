/*
 * Converts an index into a span by calling the item-based span lambda on that entry with scope as
 * receiver.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun invoke(
    span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    items: List<Any?>,
    scope: LazyGridItemSpanScope,
    index: Int,
): GridItemSpan = span(scope, items[index])
