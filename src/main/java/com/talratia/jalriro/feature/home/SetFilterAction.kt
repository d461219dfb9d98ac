/*
 * Binds one filter to the view model as a no-argument callback; every invocation passes that same
 * filter to setFilter.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.SearchFilter

/**
 * Applies the given search filter when its chip is clicked.
 */
internal class SetFilterAction(
    private val vm: YouTubeSearchViewModel,
    private val f: SearchFilter,
) : () -> Unit {
    override fun invoke() {
        vm.setFilter(f)
    }
}
