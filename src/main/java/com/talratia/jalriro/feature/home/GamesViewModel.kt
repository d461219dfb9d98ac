/*
 * Exposes the repository's shared games state to the Games tab, and asks for a due refresh when
 * the view model is created.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel

import com.talratia.jalriro.core.data.GamesRepository
import com.talratia.jalriro.core.model.PromoGames

import kotlinx.coroutines.flow.StateFlow

/** Games tab. Wraps the shared [GamesRepository]. */
class GamesViewModel(private val repo: GamesRepository) : ViewModel() {
    /**
     * This is the repository's own flow, not a copy.
     */
    val games: StateFlow<PromoGames> = repo.games

    init {
        // Ask the repository to refresh if a refresh is due.
        repo.refreshIfDue()
    }
}
