/*
 * Turns a per-category content-type function into an index-based lookup. It reads the category at
 * that index, and the result may be null.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.data.FeedCategory

private class FeedChipsContentTypeLookup(
    private val contentType: (FeedCategory) -> Any?,
    private val items: List<FeedCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
