/*
 * Supplies the enter and exit transition lambdas a navigation host attaches to destinations, in
 * forward, backward and tab-switch pairs. Each runs in the AnimatedContentTransitionScope of a
 * NavBackStackEntry and, except for tabs, adds a horizontal slide, offset by a fraction of the
 * full width, to a fade.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/**
 * Motion language for navigation transitions.
 *
 * Horizontal push/pop with emphasized easing, and no animation between
 * top-level tabs.
 */
object QtTransitions {
    /**
     * Durations in milliseconds: IN times the slides, OUT the fades, and OUT + 40 (260 ms) the pop
     * exit slide.
     */
    private const val IN = 340
    private const val OUT = 220

    /** Horizontal push to a detail/pushed screen. */
    val push: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        slideInHorizontally(tween(IN, easing = QtEasing.emphasizedDecelerate)) { it / 5 } +
            fadeIn(tween(OUT + 40, delayMillis = 40))
    }

    /**
     * The outgoing screen drifts left by a twelfth of its width (90 px at 1080 px) while push
     * brings the new one in from a fifth (216 px) to the right.
     */
    val pushExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        slideOutHorizontally(tween(IN, easing = QtEasing.emphasizedDecelerate)) { -it / 12 } +
            fadeOut(tween(OUT))
    }

    /** Horizontal pop back to previous screen. */
    val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        slideInHorizontally(tween(IN, easing = QtEasing.emphasizedDecelerate)) { -it / 12 } +
            fadeIn(tween(OUT + 40))
    }

    /**
     * Mirrors push, but the 260 ms accelerate slide ends before popEnter's 340 ms slide.
     */
    val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        slideOutHorizontally(tween(OUT + 40, easing = QtEasing.emphasizedAccelerate)) { it / 5 } +
            fadeOut(tween(OUT))
    }

    /** Top-level tab switches are instant. */
    val tabEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        EnterTransition.None
    }

    val tabExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        ExitTransition.None
    }
}
