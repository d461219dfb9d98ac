/*
 * Click handler that opens the captured playlist by passing its id to actions.openLocalPlaylist.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.LocalPlaylist

internal class MyPlaylistOpenAction(private val actions: HomeActions, private val p: LocalPlaylist) : Function0<Unit> {
    override fun invoke() {
        actions.openLocalPlaylist(p.id)
    }
}
