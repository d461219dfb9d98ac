/*
 * Turns a Boolean flow into a plain callback; every true value triggers onMore again, even
 * repeated ones.
 */
package com.talratia.jalriro.feature.home

import kotlinx.coroutines.flow.FlowCollector

// Calls onMore each time the flow reports that more results are wanted.
private fun collectOnMore(onMore: () -> Unit): FlowCollector<Boolean> = FlowCollector { more ->
    if (more) {
        onMore()
    }
}
