/*
 * Search as the program joins it (Koin with the data and search modules) over the stand-in media
 * site: submitting records the query in the history and forget removes it, a link goes to the
 * download path, an empty query does nothing, a search cleared before its results leaves the cleared
 * state, suggestions come from the stand-in, results follow
 * the chosen type filter, and the results screen pages on its own while its end is in sight.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SearchHistoryRepository
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.feature.home.YtSearchUi
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.mediasite.MediaSite

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchTest {
    /**
     * The server starts when the instance is built. The property pointing at it is set in start(),
     * before any module is loaded.
     */
    private val site = MediaSite.start(0, Path.of("stubs/mediasite/site"))
    private lateinit var koin: Koin

    @BeforeAll
    fun start() {
        System.setProperty("jalriro.mediasite", site.baseUrl())
        // Only the data, search and download sheet modules are loaded. No desktop or download
        // engine is needed here.
        koin = startKoin { modules(dataModule, searchModule, downloadSheetModule) }.koin
    }

    @AfterAll
    fun stop() {
        stopKoin()
        site.close()
    }

    @Test
    fun `a submitted query is recorded and forgotten, a link is downloaded, an empty query does nothing`() = runBlocking {
        val vm = koin.get<SearchViewModel>()
        val history = koin.get<SearchHistoryRepository>()
        val searched = mutableListOf<String>()
        val downloads = mutableListOf<String>()
        // nanoTime makes the query unique, so an entry left in the history by an earlier run
        // cannot end the wait below.
        val query = "dawn ${System.nanoTime()}"

        // Whitespace only: neither callback is called, which the next line checks through the
        // joined lists.
        submit(downloads::add, vm, searched::add, "   ")
        assertEquals(emptyList<String>(), searched + downloads)

        // The padded query reaches onSearch trimmed. For " dawn 123 " the list gets "dawn 123".
        submit(downloads::add, vm, searched::add, " $query ")
        assertEquals(listOf(query), searched)
        withTimeout(10_000) { history.recent.first { query in it } }

        vm.forget(query)
        withTimeout(10_000) { history.recent.first { query !in it } }

        submit(downloads::add, vm, searched::add, "youtube.com/watch?v=sunriseTL01")
        assertEquals(listOf("https://youtube.com/watch?v=sunriseTL01"), downloads)
        assertEquals(listOf(query), searched)
    }

    @Test
    fun `a search cleared before its results arrive leaves the cleared state`() = runBlocking {
        val vm = koin.get<SearchViewModel>()
        // search and clear run back to back on Main, so clear comes before any results.
        // withTimeoutOrNull then gives null only if ui keeps its default value for 3 s.
        withContext(Dispatchers.Main) { vm.search("dawn"); vm.clear() }
        assertNull(withTimeoutOrNull(3_000) { vm.ui.first { it != YtSearchUi() } })
    }

    @Test
    fun `suggestions come from the stand-in and results follow the type filter`() = runBlocking {
        val vm = koin.get<SearchViewModel>()
        // Setting typed starts the suggestion lookup. The wait takes the first non-empty list, and
        // exactly one title must come back.
        vm.typed.value = "Sun"
        assertEquals(listOf("Sunrise timelapse over the harbour"), withTimeout(10_000) { vm.suggestions.first { it.isNotEmpty() } })

        val results = koin.get<SearchResultsViewModel>()
        results.start("dawn")
        for ((filter, kind) in listOf(SearchFilter.CHANNELS to ItemKind.CHANNEL, SearchFilter.VIDEOS to ItemKind.VIDEO)) {
            results.load(filter)
            // A value is taken only when it carries the requested filter and is no longer loading.
            // An earlier state for the other filter is skipped.
            val ui = withTimeout(10_000) { results.ui.first { it.filter == filter && !it.loading } }
            assertTrue(ui.items.isNotEmpty(), "no $filter results")
            assertTrue(ui.items.all { it.kind == kind }, "$filter gave ${ui.items.map { it.kind }}")
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the results screen loads page after page until the list has no next page`() {
        val media = koin.get<MediaRepository>()
        // The first page is the seed. Each later page is fetched from the previous page's nextPage
        // until it is null. toList drives the lazy sequence and collects every item.
        val all = generateSequence(runBlocking { media.search("t", SearchFilter.ALL) }) { p ->
            p.nextPage?.let { runBlocking { media.search("t", SearchFilter.ALL, it) } }
        }.flatMap { it.items }.toList()
        // With 3 items a page, more than 6 items means at least three pages: 7 items give pages of
        // 3, 3 and 1.
        assertTrue(all.size > 6, "the stand-in's page size is 3: three pages or more are needed")
        runComposeUiTest {
            setContent { SearchResultsScreen("t", {}, {}, {}, {}) }
            // Nothing scrolls until the last result is loaded: an index past the loaded rows fails.
            waitUntil(timeoutMillis = 20_000) {
                // Any failure counts as not yet. A scroll index past the loaded rows throws, as
                // does a missing last title, and waitUntil tries again until 20 s have passed.
                runCatching {
                    // The scrollable node is picked as the one holding the first result's title.
                    // Scrolling to the last index brings the final row into view.
                    onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(all.first().title))).performScrollToIndex(all.size - 1)
                    onNodeWithText(all.last().title).assertExists()
                }.isSuccess
            }
        }
    }
}
