/*
 * Wraps DesktopPlayer.toggleMute as a no-argument function bound to a given receiver.
 */
package com.talratia.jalriro.desktop.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleMuteFunction(player : Any?) :
        FunctionReferenceImpl(0, player, DesktopPlayer::class.java, "toggleMute", "toggleMute()V", 0),
        Function0<Any?> {
    /**
     * The bound receiver is cast, so it must be a DesktopPlayer.
     */
    override fun invoke() {
        (receiver as DesktopPlayer).toggleMute()
    }
}
