/*
 * Registers Koin view-model factories that resolve their constructor dependencies from the
 * container when each view model is created.
 */
package com.talratia.jalriro.feature.search

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val searchModule = module {
    viewModel { SearchViewModel(get(), get()) }
    viewModel { SearchResultsViewModel(get()) }
}
