/*
 * Wraps one download's play request as a no-argument function that a card can store and call on
 * click.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.desktop.player.DesktopPlayer

/**
 * Play action for a download card: hands the task to the screen's play handler
 * together with the toaster, the desktop player and the [onPlay] callback.
 */
class PlayDownloadAction(
    private val task: DownloadTask,
    private val toaster: Toaster,
    private val player: DesktopPlayer,
    private val onPlay: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The task is passed last, after the callback, which differs from the constructor order.
        play(toaster, player, onPlay, task)
    }
}
