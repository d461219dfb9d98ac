/*
 * Registers every data repository, the feed and the backup manager as Koin singletons built from
 * DAOs, a settings data source and extractors. Koin resolves each dependency by type on first
 * request, so declaration order inside the block does not matter.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.BookmarkDao
import com.talratia.jalriro.core.database.LocalPlaylistDao
import com.talratia.jalriro.core.database.PlayHistoryDao
import com.talratia.jalriro.core.database.SavedVideoDao
import com.talratia.jalriro.core.database.SearchHistoryDao
import com.talratia.jalriro.core.database.SiteDao
import com.talratia.jalriro.core.database.SubscriptionDao
import com.talratia.jalriro.core.database.databaseModule
import com.talratia.jalriro.core.datastore.SettingsDataSource
import com.talratia.jalriro.core.datastore.datastoreModule
import com.talratia.jalriro.core.extractor.MediaExtractor
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.extractor.extractorModule
import org.koin.dsl.module

/**
 * Wires the data repositories into Koin, together with the database,
 * datastore, extractor and platform data modules they depend on.
 */
val dataModule = module {
    // These modules supply the DAOs, SettingsDataSource and extractors that the get calls below
    // need, so loading dataModule alone is enough to resolve them.
    includes(
        databaseModule,
        datastoreModule,
        extractorModule,
        platformDataModule,
    )

    single<MediaRepository> {
        MediaRepositoryImpl(
            get<MediaExtractor>(),
            { getKoin().getOrNull<UniversalExtractor>() },
        )
    }
    single<SettingsRepository> { SettingsRepositoryImpl(get<SettingsDataSource>()) }
    single<SearchHistoryRepository> { SearchHistoryRepositoryImpl(get<SearchHistoryDao>()) }
    single<PlaybackHistoryRepository> { PlaybackHistoryRepositoryImpl(get<PlayHistoryDao>()) }
    single<SavedVideosRepository> { SavedVideosRepositoryImpl(get<SavedVideoDao>()) }
    // Both repositories receive the same shared MediaRepository instance.
    single<LocalPlaylistRepository> {
        LocalPlaylistRepositoryImpl(get<LocalPlaylistDao>(), get<MediaRepository>())
    }
    single<SubscriptionRepository> {
        SubscriptionRepositoryImpl(get<SubscriptionDao>(), get<MediaRepository>())
    }
    single<ForYouFeed> {
        ForYouFeed(get<MediaRepository>(), get<PlaybackHistoryRepository>(), get<SubscriptionRepository>())
    }
    // BackupManager reads the DAOs directly rather than through their repositories, plus
    // SettingsRepository.
    single<BackupManager> {
        BackupManager(
            get<PlayHistoryDao>(),
            get<SavedVideoDao>(),
            get<LocalPlaylistDao>(),
            get<SubscriptionDao>(),
            get<BookmarkDao>(),
            get<SiteDao>(),
            get<SearchHistoryDao>(),
            get<SettingsRepository>(),
        )
    }
}
