/*
 * Registers the download sheet's Koin definitions: four shared singletons and one ViewModel, wired
 * from repositories, extractors, a download manager, analytics and an OkHttp client. Definitions
 * resolve lazily, so their order in this block does not matter. Every get<T>() type must come from
 * some loaded module, or resolution fails when the instance is first created.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.analytics.Analytics
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.database.BulkDao
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.extractor.StreamResolver
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.extractor.WebMediaFinder
import okhttp3.OkHttpClient
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val downloadSheetModule: Module = module {
    // Built with no arguments; one instance is shared by every consumer.
    single { DownloadSheetController() }
    single {
        BatchDownloader(
            media = get<MediaRepository>(),
            downloads = get<DownloadManager>(),
            analytics = get<Analytics>()
        )
    }
    single {
        LinkResolver(
            media = get<MediaRepository>(),
            web = get<WebMediaFinder>(),
            resolver = get<StreamResolver>(),
            universal = get<UniversalExtractor>()
        )
    }
    // Gets the same LinkResolver singleton that the ViewModel below receives.
    single {
        BulkDownloader(
            links = get<LinkResolver>(),
            downloads = get<DownloadManager>(),
            dao = get<BulkDao>(),
            analytics = get<Analytics>()
        )
    }
    // Each ViewModel owner gets its own instance, which survives configuration changes.
    viewModel {
        DownloadSheetViewModel(
            media = get<MediaRepository>(),
            downloads = get<DownloadManager>(),
            web = get<WebMediaFinder>(),
            resolver = get<StreamResolver>(),
            universal = get<UniversalExtractor>(),
            analytics = get<Analytics>(),
            http = get<OkHttpClient>(),
            links = get<LinkResolver>()
        )
    }
}
