/*
 * The result kinds a search can be narrowed to, each tied to the content filter the search
 * service understands. SHORTS searches videos; the short-form rule is applied to the results.
 */
package com.talratia.jalriro.core.model

enum class SearchFilter(private val filter: String) {
    ALL("all"),
    VIDEOS("videos"),
    SHORTS("videos"),
    PLAYLISTS("playlists"),
    CHANNELS("channels"),
    MUSIC("music_songs"),
    MUSIC_ARTISTS("music_artists");

    /** The content filters passed to the search query handler. */
    fun contentFilters(): List<String> = listOf(filter)
}
