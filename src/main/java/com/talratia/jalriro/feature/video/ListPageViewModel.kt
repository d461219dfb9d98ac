/*
 * Loads a channel or playlist by URL into one observable UI state and serves further pages on
 * demand. A channel load builds a section list (Home, one entry per tab, About), caches the first
 * tab's items, and then fills Home's shelves from each tab's first page. Selecting a tab, paging
 * and loading everything all read and write the shared tab cache, keyed by tab, which always holds
 * the latest items and next-page token for that tab. `load` must run first, because every later
 * call reuses the stored url and channel flag.
 */
package com.talratia.jalriro.feature.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the channel and playlist screens. A channel opens on a virtual Home section (its uploads plus
 * the tabs' shelves); picking a real tab loads and shows it, cached so switching back is instant.
 * Playlists stay a single flat list, paged by the next-page token.
 */
class ListPageViewModel(private val media: MediaRepository) : ViewModel() {
    private val _ui = MutableStateFlow(ListPageUi())
    val ui: StateFlow<ListPageUi> = _ui
    private var url = ""
    private var isChannel = true
    // Per-load cache of each tab's items and next-page token.
    private val tabs = mutableMapOf<ChannelTab, Pair<List<MediaItem>, Any?>>()

    fun load(url: String, channel: Boolean) {
        // Reloading the same url is a no-op unless the last attempt failed, so a failed load can
        // still be retried with the same url.
        if (this.url == url && _ui.value.error == null) return
        this.url = url
        isChannel = channel
        // Clearing the cache keeps the previous channel's tab pages from showing up under the new
        // one.
        tabs.clear()
        _ui.value = ListPageUi()
        viewModelScope.launch {
            runCatching {
                if (channel) {
                    val c = media.channel(url)
                    // Home shows the first tab's items; cache that tab so opening it again is instant.
                    c.tabs.firstOrNull()?.let { tabs[it] = c.videos.items to c.videos.nextPage }
                    // The channel's tabs sit between the virtual Home and About sections.
                    val sections = if (c.tabs.isEmpty()) emptyList()
                        else listOf(ChannelSection.Home) + c.tabs.map { ChannelSection.Tab(it) } + ChannelSection.About
                    ListPageUi(
                        header = c.item,
                        banner = c.banner,
                        description = c.description,
                        items = c.videos.items,
                        loading = false,
                        next = c.videos.nextPage,
                        sections = sections,
                        section = sections.firstOrNull(),
                    )
                } else {
                    val p = media.playlist(url)
                    ListPageUi(
                        header = p.item,
                        banner = null,
                        description = null,
                        items = p.videos.items,
                        loading = false,
                        next = p.videos.nextPage,
                    )
                }
            }.onSuccess {
                // The whole state is replaced, so any earlier error or loading flag is cleared.
                _ui.value = it
                // Landing on Home also fetches the tabs' first rows as shelves.
                if (it.section == ChannelSection.Home) loadShelves()
            }
                .onFailure { _ui.value = ListPageUi(loading = false, error = it.message ?: "Error") }
        }
    }

    /** Fetch every tab's first page concurrently and attach up to 12 items of each non-empty one
     *  to Home as shelves. */
    private fun loadShelves(): Job = viewModelScope.launch {
        // Only real tabs are fetched, because Home and About have no feed of their own.
        val vids = _ui.value.sections.filterIsInstance<ChannelSection.Tab>().map { it.tab }
        val shelves = vids.map { tab ->
            async {
                // Reuse anything already fetched for this tab (the preload, or the user opened it).
                tabs[tab]?.let { return@async tab to it.first }
                // A failed tab fetch becomes an empty list, which is filtered out below. One bad
                // tab doesn't stop the other shelves from loading.
                val page = runCatching { media.channelTab(url, tab) }.getOrNull()
                if (page != null) tabs[tab] = page.items to page.nextPage
                tab to (page?.items ?: emptyList())
            }
        }.awaitAll().filter { it.second.isNotEmpty() }
        // Only the shelf is trimmed. For example, a 30-item tab shows 12 items on Home, while all
        // 30 stay cached for when the tab is opened.
        _ui.update { ui -> ui.copy(shelves = shelves.map { (t, items) -> t to items.take(12) }) }
    }

    fun select(section: ChannelSection) {
        if (_ui.value.section == section) return
        val tab = (section as? ChannelSection.Tab)?.tab   // Home and About have no video feed
        val cached = tab?.let { tabs[it] }
        // The switch shows at once, with either the cached list or an empty list plus the tab
        // spinner while the fetch runs.
        _ui.update {
            it.copy(
                section = section,
                items = cached?.first ?: emptyList(),
                next = cached?.second,
                tabLoading = tab != null && cached == null,
            )
        }
        if (tab != null && cached == null) {
            viewModelScope.launch {
                runCatching { media.channelTab(url, tab) }
                    .onSuccess { page ->
                        tabs[tab] = page.items to page.nextPage
                        // The page is cached no matter what, but it is shown only if the user is
                        // still on that section. A late reply can't overwrite another tab.
                        _ui.update { s -> if (s.section == section) s.copy(items = page.items, next = page.nextPage, tabLoading = false) else s }
                    }
                    .onFailure { _ui.update { s -> if (s.section == section) s.copy(tabLoading = false) else s } }
            }
        }
    }

    /**
     * This is null on Home, on About, on a channel without sections, and on playlists.
     */
    private val openTab: ChannelTab? get() = (_ui.value.section as? ChannelSection.Tab)?.tab

    /**
     * Playlists page their own list. A channel pages the open tab, or its uploads when no tab is
     * open.
     */
    private suspend fun nextPage(next: Any?, tab: ChannelTab? = openTab): Page<MediaItem> =
        if (!isChannel) media.playlist(url, next).videos
        else tab?.let { media.channelTab(url, it, next) } ?: media.channel(url, next).videos

    /**
     * Only tab lists are cached, so Home and playlist pages are never stored here.
     */
    private fun remember(items: List<MediaItem>, next: Any?) { openTab?.let { tabs[it] = items to next } }

    /**
     * Blanking the url defeats the same-url check in `load`, which forces a full reload.
     */
    fun retry() {
        val u = url
        url = ""
        load(u, isChannel)
    }

    fun loadMore() {
        val s = _ui.value
        // Don't page Home (a channel's Home is made of the tabs' rows, not a single list).
        if (s.loading || s.loadingMore || s.tabLoading || s.next == null) return
        // On a channel with sections, paging is allowed only when a tab is open, so both Home and
        // About are skipped.
        if (isChannel && s.sections.isNotEmpty() && openTab == null) return
        // The section is captured so that a page which arrives after a switch is dropped rather
        // than appended to the wrong list.
        val section = s.section
        _ui.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            // On failure, `next` is cleared, which stops any further `loadMore` for this list.
            runCatching { nextPage(s.next) }
                .onSuccess { page ->
                    _ui.update {
                        if (it.section != section) return@update it.copy(loadingMore = false)
                        // Merging by url drops repeats. For example, [a, b] plus [b, c] gives [a,
                        // b, c].
                        val items = (it.items + page.items).distinctBy { m -> m.url }
                        remember(items, page.nextPage)
                        it.copy(items = items, loadingMore = false, next = page.nextPage)
                    }
                }
                .onFailure { _ui.update { if (it.section != section) it.copy(loadingMore = false) else it.copy(loadingMore = false, next = null) } }
        }
    }

    /** Load every remaining page (capped at MAX_ALL items), then hand back all videos. */
    fun loadAll(onReady: (List<MediaItem>) -> Unit) {
        // This guards against starting a second full fetch while one is running.
        if (_ui.value.loadingAll) return
        _ui.update { it.copy(loadingAll = true) }
        viewModelScope.launch {
            // The section's list, tab and token are taken now, so a switch to another section
            // meanwhile neither gets these pages nor changes what is handed back.
            val section = _ui.value.section
            val tab = openTab
            var items = _ui.value.items
            var next = _ui.value.next
            // The cap is checked before each fetch, so the total can pass it by up to one page.
            // For example, 990 items plus a 50-item page gives 1040.
            while (next != null && items.size < MAX_ALL) {
                // A failed page ends the loop, and the items gathered so far are still handed
                // back.
                val page = runCatching { nextPage(next, tab) }.getOrNull() ?: break
                items = (items + page.items).distinctBy { m -> m.url }
                next = page.nextPage
                tab?.let { tabs[it] = items to next }
                _ui.update { if (it.section == section) it.copy(items = items, next = next) else it }
            }
            _ui.update { it.copy(loadingAll = false) }
            // Only video items reach the callback, so other kinds in the list are dropped.
            onReady(items.filter { it.kind == ItemKind.VIDEO })
        }
    }

    private companion object {
        const val MAX_ALL = 1000   // safety cap on a full-list fetch
    }
}
