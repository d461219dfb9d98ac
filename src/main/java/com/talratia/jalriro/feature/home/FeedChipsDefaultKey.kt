/*
 * Key selector for feed category chips that maps every category to null.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.data.FeedCategory

private object FeedChipsDefaultKey : (FeedCategory) -> Any? {
    override fun invoke(item: FeedCategory): Any? = null
}
