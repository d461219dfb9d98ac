/*
 * Registers a single database instance with Koin and exposes each of its DAOs as a separate
 * singleton, so consumers can inject DAOs directly.
 */
@file:JvmName("JalriRoDatabaseKt")

package com.talratia.jalriro.core.database

import org.koin.core.module.Module
import org.koin.dsl.module

val databaseModule: Module = module {
    // buildDatabase receives the Koin scope, so it can resolve its own dependencies.
    single<JalriRoDatabase> { buildDatabase(this) }
    // Every DAO is resolved from the same database singleton, so the first DAO request creates the
    // database.
    single { get<JalriRoDatabase>().downloadDao() }
    single { get<JalriRoDatabase>().bulkDao() }
    single { get<JalriRoDatabase>().localPlaylistDao() }
    single { get<JalriRoDatabase>().subscriptionDao() }
    single { get<JalriRoDatabase>().siteDao() }
    single { get<JalriRoDatabase>().historyDao() }
    single { get<JalriRoDatabase>().bookmarkDao() }
    single { get<JalriRoDatabase>().searchHistoryDao() }
    single { get<JalriRoDatabase>().deletedHistoryDao() }
    single { get<JalriRoDatabase>().playHistoryDao() }
    single { get<JalriRoDatabase>().savedVideoDao() }
}
