/*
 * Declares a promoted-games source read through a StateFlow, which always holds a current value,
 * plus a refresh trigger.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.PromoGames
import kotlinx.coroutines.flow.StateFlow

/** Promoted games. */
interface GamesRepository {
    val games: StateFlow<PromoGames>

    /** Best-effort refresh of the promoted games when one is due. */
    fun refreshIfDue()
}
