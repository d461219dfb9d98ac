/*
 * Registers NoOpAnalytics as the single Koin Analytics instance, so desktop tracking does nothing.
 */
package com.talratia.jalriro.core.analytics

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Desktop wiring: noop analytics.
 */
val analyticsModule: Module = module {
    single<Analytics> { NoOpAnalytics }
}
