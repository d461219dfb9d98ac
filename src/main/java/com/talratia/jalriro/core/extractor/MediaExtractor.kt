/*
 * Declares the common contract that every media source implements, so callers can search, browse
 * and open items without knowing which platform serves them. A caller can first find an extractor
 * whose canHandle accepts a URL, then use linkKind to decide whether to open it as details, a
 * channel or a playlist. Every fetching call is suspend and must run in a coroutine, while the two
 * URL checks are synchronous. Paged calls take an untyped page value, so each implementation
 * decides what value it accepts.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.ChannelDetails
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.Comment
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.MediaSection
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.PlaylistDetails
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.model.VideoDetails

/**
 * Источник медиа. Общий интерфейс даёт домену единый контракт
 * поиска/деталей/комментариев.
 */
interface MediaExtractor {

    /** Поиск по запросу с фильтром; [page] — null для первой страницы. */
    suspend fun search(query: String, filter: SearchFilter, page: Any? = null): Page<MediaItem>

    /** Trending-лента платформы; [page] — null для первой страницы. */
    suspend fun trending(page: Any? = null): Page<MediaItem>

    /** Подсказки автодополнения для [query]. */
    suspend fun suggestions(query: String): List<String>

    /** Музыкальные подборки. */
    suspend fun musicHome(): List<MediaSection>

    /** Полная карточка; комменты приходят **отдельным** вызовом [comments]. */
    suspend fun details(url: String): VideoDetails

    /**
     * Loads comments for the item at url as its own paged call, kept apart from details; page
     * defaults to null, like the other paged calls.
     */
    suspend fun comments(url: String, page: Any? = null): Page<Comment>

    /** Канал. */
    suspend fun channel(url: String, page: Any? = null): ChannelDetails

    /** Вкладка канала. */
    suspend fun channelTab(
        url: String,
        tab: ChannelTab,
        page: Any? = null,
    ): Page<MediaItem>

    /** Плейлист. */
    suspend fun playlist(url: String, page: Any? = null): PlaylistDetails

    /** @return true, если этот экстрактор умеет обрабатывать указанный URL */
    fun canHandle(url: String): Boolean

    /** Какому виду контента соответствует ссылка. */
    fun linkKind(url: String): ItemKind?
}
