/*
 * Compares lowercased names with compareValues, so names differing only in case compare as equal
 * and return zero.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.Subscription

// Orders channels by name, ignoring case.
internal class SubscriptionNameOrder : Comparator<Subscription> {
    override fun compare(a: Subscription, b: Subscription): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
