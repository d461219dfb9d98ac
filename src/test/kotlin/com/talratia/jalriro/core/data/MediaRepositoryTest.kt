/*
 * MediaRepository as the program's dataModule builds it (NewPipeMediaExtractor over the NewPipe
 * stand-in), against the local media site in stubs/ started on a free port.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.mediasite.MediaSite
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MediaRepositoryTest {
    /**
     * This relative path resolves against the working directory. The site serves this folder, and
     * the option test reads its expected bytes from the same folder.
     */
    private val dir = Path.of("stubs/mediasite/site")
    private lateinit var site: MediaSite
    private lateinit var media: MediaRepository
    private lateinit var koin: org.koin.core.Koin

    @BeforeAll
    fun start() {
        // Port 0 lets the server take any free port, and baseUrl() then reports the port actually
        // bound.
        site = MediaSite.start(0, dir)
        // The property is set before startKoin, so any dataModule definition that reads it while
        // being created already sees this site's base URL.
        System.setProperty("jalriro.mediasite", site.baseUrl())
        koin = startKoin { modules(dataModule) }.koin
        media = koin.get()
    }

    @AfterAll
    fun stop() {
        // Koin stops first and the site closes after it. Clearing the property last leaves no site
        // URL behind for other test classes in the same JVM.
        stopKoin()
        site.close()
        System.clearProperty("jalriro.mediasite")
    }

    private fun titles(items: List<com.talratia.jalriro.core.model.MediaItem>) = items.map { it.title }

    @Test
    fun `search finds matching titles and nothing for an unknown word`() = runBlocking {
        val found = media.search("sunrise", SearchFilter.ALL)
        assertTrue("Sunrise timelapse over the harbour" in titles(found.items), titles(found.items).toString())
        assertTrue(media.search("xylophonezzz", SearchFilter.ALL).items.isEmpty())
    }

    @Test
    fun `video details offer options whose URLs fetch the site's file`() = runBlocking {
        // first{} throws NoSuchElementException when no result title starts with "Sunrise", which
        // fails the test before details are fetched.
        val hit = media.search("sunrise", SearchFilter.VIDEOS).items.first { it.title.startsWith("Sunrise") }
        val details = media.details(hit.url)
        assertEquals("Sunrise timelapse over the harbour", details.item.title)
        // The test picks an option with no separate audio URL and an .mp4 URL, so one request
        // returns one whole file.
        val option = details.options.first { it.audioUrl == null && it.url.endsWith(".mp4") }
        val bytes = OkHttpClient().newCall(Request.Builder().url(option.url).build()).execute().use { it.body.bytes() }
        val file = option.url.substringAfter(site.baseUrl()).trimStart('/').substringBefore('?')
        assertArrayEquals(Files.readAllBytes(dir.resolve(file)), bytes)
    }

    @Test
    fun `channel and playlist list their videos`() = runBlocking {
        val hit = media.search("Dawn Chorus", SearchFilter.CHANNELS).items.first()
        val channel = media.channel(hit.url)
        assertEquals("Dawn Chorus", channel.item.title)
        assertTrue("Birdsong at first light" in titles(channel.videos.items))
        val list = media.search("Best of Dawn", SearchFilter.PLAYLISTS).items.first()
        val playlist = media.playlist(list.url)
        assertEquals(listOf("Birdsong at first light", "Sunrise timelapse over the harbour", "Morning walk through the old town"),
            titles(playlist.videos.items))
    }

    @Test
    fun `suggestions and trending pages`() = runBlocking {
        assertTrue(media.suggestions("Morn").any { it.startsWith("Morning walk") })
        val first = media.trending()
        assertEquals("Lofi tone in C major", first.items.first().title)
        // The first trending page must hold at most three items, none of them marked as a short,
        // and must still offer a next page.
        assertTrue(first.items.none { it.isShort } && first.items.size <= 3)
        assertNotNull(first.nextPage)
        val next = media.trending(first.nextPage)
        // The second page must not repeat any URL from the first page.
        assertTrue(next.items.isNotEmpty() && next.items.none { it.url in first.items.map { f -> f.url } })
    }

    @Test
    fun `For you with no history and no subscriptions pages through all of trending`() = runBlocking {
        // This class never empties the database, so play history and subscriptions are cleared
        // here so the feed starts with neither.
        koin.get<PlaybackHistoryRepository>().clear()
        val subscriptions = koin.get<SubscriptionRepository>()
        subscriptions.all().forEach { subscriptions.unsubscribe(it.url) }
        // The sequence follows nextPage until it is null and collects every trending URL in order.
        // runBlocking is needed because the generator lambda is not a suspend context. The
        // sequence is lazy, so toList() is what drives the paging.
        val trending = generateSequence(media.trending()) { p -> p.nextPage?.let { runBlocking { media.trending(it) } } }
            .flatMap { it.items }.map { it.url }.toList()
        val feed = koin.get<ForYouFeed>()
        val shown = mutableListOf<String>()
        var page = feed.load(FeedCategory.FOR_YOU)
        // At most ten feed pages are loaded. When a page has no nextPage, return@runBlocking
        // leaves the whole test with an ordered comparison of all shown URLs against all trending
        // URLs.
        repeat(10) {
            shown += page.items.map { it.url }
            page = page.nextPage?.let { feed.load(FeedCategory.FOR_YOU, it) } ?: return@runBlocking assertEquals(trending, shown)
        }
        // This line is reached only if the feed still offered a next page after ten loads.
        throw AssertionError("For you kept paging: $shown")
    }
}
