/*
 * The channel and playlist page, subscriptions, local playlists and the watch history through
 * their view models and the screens' own actions, on the repositories the program's Koin modules
 * build (the view models from desktopModule), against the stand-in media site on 127.0.0.1; the
 * watch history screen clears the whole history, after which For you falls back to trending.
 * Download all hands back the pages of the tab it was asked on, though another tab opens meanwhile.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.download.downloadModule
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.desktop.desktopModule
import com.talratia.jalriro.feature.home.HomeViewModel
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import stubs.mediasite.MediaSite

/**
 * All tests share one instance, so the site, its property and the Koin context are set up once and
 * the lifecycle methods need not be static.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ListPagesTest {
    /**
     * The property is set as the instance is built, before start() loads the modules that read it.
     */
    private val site = MediaSite.start(0, Path.of("stubs/mediasite/site"))
        .also { System.setProperty("jalriro.mediasite", it.baseUrl()) }
    private lateinit var koin: Koin
    // The stand-in reads YouTube-shaped links out of the local site's catalogue.
    private val yt = "https://www.youtube.com"
    private val channel = "$yt/channel/UCdawnchorus0000000000aa"
    private val playlist = "$yt/playlist?list=PLdawnbest000000000001"
    /**
     * The three video ids this channel is expected to list.
     */
    private val dawnVideos = setOf("sunriseTL01", "morningWalk", "birdsongQ03")

    @BeforeAll
    fun start() {
        koin = startKoin { modules(dataModule, analyticsModule, downloadModule, downloadSheetModule, desktopModule) }.koin
        // Unlike the bulk tests, every run uses the same fixed folder.
        val dir = File("target/test-downloads/lists").absolutePath
        runBlocking { koin.get<SettingsRepository>().update { copy(downloadDir = dir) } }
    }

    @AfterAll
    fun stop() {
        stopKoin()
        site.close()
    }

    /**
     * Returns the first value of the flow that passes ok. If none comes within 30 s, withTimeout
     * throws.
     */
    private fun <T> await(flow: Flow<T>, ok: (T) -> Boolean): T = runBlocking { withTimeout(30_000) { flow.first(ok) } }

    /**
     * Each call gets a view model from Koin, loads the URL, and waits until loading is over. The
     * view model and that state are returned together.
     */
    private fun loaded(url: String, isChannel: Boolean): Pair<ListPageViewModel, ListPageUi> {
        val vm = koin.get<ListPageViewModel>()
        vm.load(url, isChannel)
        return vm to await(vm.ui) { !it.loading }
    }

    /**
     * The text after "v=": "$yt/watch?v=sunriseTL01" gives "sunriseTL01".
     */
    private val MediaItem.id get() = url.substringAfter("v=")

    @Test
    fun `a channel page shows the channel with its videos and sections`() {
        val (_, ui) = loaded(channel, true)
        assertEquals(null, ui.error)
        assertEquals("Dawn Chorus", ui.header?.title)
        assertEquals(dawnVideos, ui.items.map { it.id }.toSet())
        // A freshly loaded channel opens on the Home section.
        assertEquals(ChannelSection.Home, ui.section)
        assertTrue(ChannelSection.About in ui.sections)
    }

    @Test
    fun `download all hands back the pages of the tab it was asked on, though another tab opens meanwhile`() {
        val real = koin.get<MediaRepository>()
        val gate = CompletableDeferred<Unit>()
        // The videos tab has a second page, which arrives only once the shorts tab is open.
        val vm = ListPageViewModel(object : MediaRepository by real {
            override suspend fun channel(url: String, page: Any?) = real.channel(url, page).let {
                it.copy(tabs = listOf(ChannelTab.VIDEOS, ChannelTab.SHORTS), videos = it.videos.copy(nextPage = "2"))
            }
            override suspend fun channelTab(url: String, tab: ChannelTab, page: Any?): Page<MediaItem> =
                if (page == null) Page(emptyList()) else { gate.await(); Page(listOf(MediaItem("$yt/watch?v=toneCmajor6", "Tone"))) }
        })
        vm.load(channel, true)
        await(vm.ui) { !it.loading }
        val all = CompletableDeferred<List<MediaItem>>()
        // The three calls run in order on Main with nothing between them. loadAll starts on the
        // videos tab, and its second page is still held by gate when shorts is selected.
        runBlocking(Dispatchers.Main) {
            vm.select(ChannelSection.Tab(ChannelTab.VIDEOS))
            vm.loadAll { all.complete(it) }
            vm.select(ChannelSection.Tab(ChannelTab.SHORTS))
        }
        // The gate opens only after the tab switch, so the second page arrives while another tab
        // is open.
        gate.complete(Unit)
        // Three videos from the first page plus toneCmajor6 from page "2": four ids in all.
        assertEquals(dawnVideos + "toneCmajor6", runBlocking { withTimeout(30_000) { all.await() } }.map { it.id }.toSet())
    }

    @Test
    fun `download selected enqueues exactly the selected videos`() {
        val (_, ui) = loaded(channel, true)
        val picked = ui.items.take(2)
        // Confirms the channel gave at least two items, since take(2) returns fewer without
        // failing.
        assertEquals(2, picked.size)
        // Only downloads created from this moment on count as this test's, so older rows in the
        // shared library are ignored.
        val since = System.currentTimeMillis()
        val batch = koin.get<BatchDownloader>()
        batch.enqueue(picked, BatchQuality.P360)
        await(batch.state) { !it.running }
        val ours = runBlocking { koin.get<LibraryRepository>().downloads.first() }
            .filter { it.createdAt >= since }
        // The entries are removed before the assertion, so they are gone even if it fails.
        runBlocking { koin.get<DownloadManager>().remove(ours.map { it.id }) }
        assertEquals(picked.map { it.url }.sorted(), ours.mapNotNull { it.pageUrl }.sorted())
    }

    @Test
    fun `a playlist saved locally appears in the local playlists with its items`() {
        val repo = koin.get<LocalPlaylistRepository>()
        val toasts = mutableListOf<String>()
        // The toaster collects each message, so the single confirmation can be checked.
        runBlocking { saveToPlaylist(Toaster { m, _ -> toasts += m }, repo, playlist) }
        assertEquals(listOf("Saved to your playlists"), toasts)
        // The wait ends only once a playlist with this source exists, and then that playlist is
        // picked.
        val saved = await(koin.get<LocalPlaylistsViewModel> { parametersOf(false) }.playlists) { l -> l?.any { it.source == playlist } == true }!!
            .first { it.source == playlist }
        assertEquals("Best of Dawn Chorus", saved.name)
        val entries = await(koin.get<LocalPlaylistViewModel> { parametersOf(saved.id) }.entries) { it != null }!!
        // The saved playlist holds four entries.
        assertEquals(4, entries.size)
        // The saved playlist is deleted so it does not stay in the shared data.
        runBlocking { repo.delete(saved.id) }
    }

    @Test
    fun `subscribe from a channel page, see its new uploads in Subscriptions, unsubscribe`() {
        val (_, ui) = loaded(channel, true)
        val subs = koin.get<com.talratia.jalriro.core.data.SubscriptionRepository>()
        // Called with subscribed = false. The following wait expects the channel to then appear
        // among the subscriptions.
        runBlocking { toggleSubscription(subs, channel, ui.header!!, subscribed = false) }
        val vm = koin.get<SubscriptionsViewModel>()
        await(vm.channels) { l -> l?.any { it.url == channel } == true }
        vm.load()
        // The wait ends on either items or an error. With an error, items!! throws and the test
        // fails there.
        val feed = await(vm.ui) { it.items != null || it.error != null }
        assertTrue(feed.items!!.map { it.id }.containsAll(dawnVideos), "feed: ${feed.items}")
        vm.unsubscribe(channel)
        await(vm.channels) { l -> l != null && l.none { it.url == channel } }
    }

    @Test
    fun `local playlists - create, rename, remove an entry, delete, and an empty name is refused`() {
        val repo = koin.get<LocalPlaylistRepository>()
        val lists = koin.get<LocalPlaylistsViewModel> { parametersOf(false) }
        // nanoTime keeps the name unique across runs.
        val name = "Road trip ${System.nanoTime()}"
        var id = 0L
        // join() makes sure the callback has set id before it is used.
        runBlocking { lists.create(name) { id = it }.join() }
        assertTrue(await(lists.playlists) { l -> l?.any { it.id == id } == true }!!.any { it.name == name })

        val one = koin.get<LocalPlaylistViewModel> { parametersOf(id) }
        // "Holiday" is applied first. The blank name that follows must be refused, so the next
        // line still finds "Holiday".
        runBlocking { one.rename("Holiday").join(); one.rename("   ").join() }
        assertEquals("Holiday", await(one.playlist) { it?.name == "Holiday" }!!.name)

        runBlocking {
            repo.add(id, MediaItem("$yt/watch?v=sunriseTL01", "Sunrise"))
            repo.add(id, MediaItem("$yt/watch?v=toneCmajor6", "Tone"))
        }
        val entries = await(one.entries) { it?.size == 2 }!!
        // The first entry is Sunrise, added first, so "Tone" should be the only one left.
        runBlocking { one.remove(entries.first()).join() }
        assertEquals(listOf("Tone"), await(one.entries) { it?.size == 1 }!!.map { it.item.title })

        runBlocking { one.delete().join() }
        await(lists.playlists) { l -> l != null && l.none { it.id == id } }
    }

    @Test
    fun `the watch history lists what the player saved and removes an entry`() {
        val key = "$yt/watch?v=toneGchill7"
        // Saved the way DesktopPlayer records a played page.
        runBlocking { koin.get<PlaybackHistoryRepository>().save(key, "Chill G tone", 1_000, 3_000, opened = true) }
        val vm = koin.get<WatchHistoryViewModel>()
        val entry = await(vm.entries) { l -> l?.any { it.key == key } == true }!!.first { it.key == key }
        assertEquals(key, entry.asItem()?.url)
        vm.remove(key)
        await(vm.entries) { l -> l != null && l.none { it.key == key } }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the watch history screen clears it all, and For you falls back to trending`() {
        // A history entry exists before the feed is built, so the first feed load sees history.
        runBlocking { koin.get<PlaybackHistoryRepository>().save("$yt/watch?v=toneGchill7", "Chill G tone", 2_900, 3_000, opened = true) }
        val home = koin.get<HomeViewModel>()
        home.ensureFeed()
        await(home.feed) { !it.loading && it.error == null }
        runComposeUiTest {
            setContent { WatchHistoryScreen(onBack = {}, onOpen = {}) }
            onNodeWithContentDescription("Clear watch history").performClick()
            // The icon opens a confirmation, and "Clear" confirms it.
            onNodeWithText("Clear").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Nothing watched yet")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(runBlocking { koin.get<PlaybackHistoryRepository>().all() }.isEmpty())
        // Trending is fetched straight from the repository to give the list the feed is compared
        // with.
        val trending = runBlocking { koin.get<MediaRepository>().trending() }.items.map { it.url }
        home.ensureFeed()
        // Waits until the feed is neither loading nor refreshing and lists the trending URLs in
        // the same order.
        await(home.feed) { !it.loading && !it.refreshing && it.items.map { i -> i.url } == trending }
    }
}
