/*
 * Click action for one category chip. Invoking it asks the home view model to select that
 * category.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.data.FeedCategory

internal class SelectCategoryAction(
    private val vm: HomeViewModel,
    private val c: FeedCategory,
) : () -> Unit {
    override fun invoke() {
        vm.selectCategory(c)
    }
}
