/*
 * Declares the suspending operations for remote media: search suggestions and search, trending and
 * music home feeds, video details and comments, channels with their tabs, and playlists. Paged
 * calls take an untyped page argument that defaults to null. The two URL checks at the end do not
 * suspend.
 */
package com.talratia.jalriro.core.data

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

interface MediaRepository {

    /** Completions for the search bar. */
    suspend fun suggestions(query: String): List<String>

    /**
     * Results come back as a Page of MediaItem and depend on both the query and the SearchFilter.
     */
    suspend fun search(
        query: String,
        filter: SearchFilter,
        page: Any? = null,
    ): Page<MediaItem>

    suspend fun trending(page: Any? = null): Page<MediaItem>

    suspend fun musicHome(): List<MediaSection>

    /**
     * forceRefresh defaults to false, so callers must ask for it explicitly.
     */
    suspend fun details(url: String, forceRefresh: Boolean = false): VideoDetails

    /** Videos to play after the one at [url]: its related items, as one page. */
    suspend fun mix(url: String): Page<MediaItem>

    suspend fun comments(url: String, page: Any? = null): Page<Comment>

    suspend fun channel(url: String, page: Any? = null): ChannelDetails

    /**
     * The tab argument selects which ChannelTab of the channel at url is listed.
     */
    suspend fun channelTab(url: String, tab: ChannelTab, page: Any? = null): Page<MediaItem>

    suspend fun playlist(url: String, page: Any? = null): PlaylistDetails

    /** Whether the extractor can resolve a raw URL. */
    fun canExtract(url: String): Boolean

    /**
     * The return type is nullable, so callers must handle a null kind.
     */
    fun linkKind(url: String): ItemKind?
}
