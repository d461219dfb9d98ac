/*
 * Turns a per-category key function into an index-based lookup by reading the category at that
 * list index. Indexes outside the list throw.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.data.FeedCategory

private class FeedChipsKeyLookup(
    private val key: (FeedCategory) -> Any,
    private val items: List<FeedCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
