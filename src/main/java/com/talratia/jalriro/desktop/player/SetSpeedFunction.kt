/*
 * Wraps DesktopPlayer.setSpeed as a one-argument function bound to a given receiver.
 */
package com.talratia.jalriro.desktop.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetSpeedFunction(player : Any?) :
        FunctionReferenceImpl(1, player, DesktopPlayer::class.java, "setSpeed", "setSpeed(F)V", 0),
        Function1<Float, Any?> {
    /**
     * The Float is passed straight through, and the receiver must be a DesktopPlayer.
     */
    override fun invoke(speed : Float) {
        (receiver as DesktopPlayer).setSpeed(speed)
    }
}
