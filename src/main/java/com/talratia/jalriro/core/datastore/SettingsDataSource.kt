/*
 * Registers the settings source with Koin as one shared instance.
 */
package com.talratia.jalriro.core.datastore

import org.koin.dsl.module

val datastoreModule = module {
    single { createSettingsDataSource(this) }
}
