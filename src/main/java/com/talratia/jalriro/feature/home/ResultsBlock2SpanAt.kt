/*
 * Adapts a per-item span lambda to the index-based form a lazy grid asks for, using scope as its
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
