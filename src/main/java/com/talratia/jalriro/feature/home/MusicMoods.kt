/*
 * The Music tab's built-in moods, each a list of shelves (title, search query, style) that
 * MusicViewModel fills through the music search, and musicArt, the picture a music item shows:
 * its own thumbnail, or for a YouTube video without one, the video's still.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.common.Urls

/** The moods in chip order; index 0 is the tab's first selection. */
val moods: List<Mood> = listOf(
    Mood(
        "For you",
        listOf(
            Triple("Quick picks", "top hits", ShelfStyle.QUICK_PICKS),
            Triple("New releases", "new songs", ShelfStyle.SONGS),
            Triple("Artists", "top artists", ShelfStyle.ARTISTS),
            Triple("Playlists", "top playlist", ShelfStyle.PLAYLISTS),
        ),
    ),
    Mood(
        "Chill",
        listOf(
            Triple("Speed dial", "chill songs", ShelfStyle.SPEED_DIAL),
            Triple("Lo-fi", "lofi beats", ShelfStyle.SONGS),
            Triple("Chill playlists", "chill playlist", ShelfStyle.PLAYLISTS),
        ),
    ),
    Mood(
        "Workout",
        listOf(
            Triple("Quick picks", "workout songs", ShelfStyle.QUICK_PICKS),
            Triple("Energy", "energetic music", ShelfStyle.SONGS),
            Triple("Workout playlists", "workout playlist", ShelfStyle.PLAYLISTS),
        ),
    ),
    Mood(
        "Focus",
        listOf(
            Triple("Quick picks", "focus music", ShelfStyle.QUICK_PICKS),
            Triple("Instrumental", "instrumental music", ShelfStyle.SONGS),
            Triple("Focus playlists", "study playlist", ShelfStyle.PLAYLISTS),
        ),
    ),
    Mood(
        "Party",
        listOf(
            Triple("Speed dial", "party songs", ShelfStyle.SPEED_DIAL),
            Triple("Dance", "dance music", ShelfStyle.SONGS),
            Triple("Artists", "dance artists", ShelfStyle.ARTISTS),
            Triple("Party playlists", "party playlist", ShelfStyle.PLAYLISTS),
        ),
    ),
)

/** The picture for a music item: [thumbnail], else the still of the YouTube video at [url]. */
fun musicArt(thumbnail: String?, url: String): String? =
    thumbnail ?: Urls.youtubeVideoId(url)?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }
