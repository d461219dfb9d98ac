/*
 * Snapshot of the music screen: the shelves, the loading and refreshing flags, and an optional
 * error message.
 */
package com.talratia.jalriro.feature.home

data class MusicUiState(
    val mood: Int = 0,
    val shelves: List<MusicShelf> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null
)
