/*
 * Wires the desktop data layer into Koin, where each repository is a single built on first request
 * from DAOs and other bindings resolved with get. The library and browser repositories combine
 * DAOs with desktop paths or a preferences-backed flag store. The gallery is a fixed empty stub,
 * and games reuse the shared OkHttp client.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.database.BookmarkDao
import com.talratia.jalriro.core.database.DeletedHistoryDao
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.HistoryDao
import com.talratia.jalriro.core.database.SiteDao
import com.talratia.jalriro.core.model.GalleryLibrary
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.koin.dsl.module

/**
 * Desktop data layer: Koin bindings for the downloads library, Sites, History
 * and Bookmarks, a no-op gallery and the games library. One-time flags are
 * persisted via java.util.prefs.
 */
val platformDataModule = module {

    // The download directory is read from the current settings on demand.
    single<LibraryRepository> {
        // downloadDir is a lambda, so settings are read each time it is invoked and a changed download
        // directory is seen without rebuilding this singleton.
        LibraryRepositoryImpl(
            dao = get<DownloadDao>(),
            history = get<DeletedHistoryDao>(),
            partsDir = DesktopDirs.parts,
            vaultRoot = File(DesktopDirs.data, "vault"),
            scanFiles = { },
            downloadDir = { get<SettingsRepository>().current().downloadDir },
        )
    }

    single<BrowserRepository> {
        // Flags live in the per-user preferences tree, so they persist across runs; a name never
        // set reads as false, and set only ever writes true.
        val prefs = Preferences.userRoot().node("com/talratia/jalriro/sites")
        BrowserRepositoryImpl(
            siteDao = get<SiteDao>(),
            historyDao = get<HistoryDao>(),
            bookmarkDao = get<BookmarkDao>(),
            flags = object : OneTimeFlags {
                override fun isSet(name: String) = prefs.getBoolean(name, false)
                override fun set(name: String) = prefs.putBoolean(name, true)
            },
        )
    }

    // Desktop binds a no-op gallery.
    single<GalleryRepository> {
        object : GalleryRepository {
            /**
             * Starts as loaded with no items, and load ignores force, so the library stays empty.
             */
            override val library = MutableStateFlow(
                GalleryLibrary(items = emptyList(), loaded = true),
            )
            override fun load(force: Boolean) = Unit
            override suspend fun mediaIdFor(path: String): Long? = null
        }
    }

    // Games library fetched over the shared OkHttp client.
    single<GamesRepository> { DesktopGamesRepository(client = get<OkHttpClient>()) }
}
