/*
 * Easing curves of the app's motion: the Material 3 emphasized curves, one that decelerates into
 * place for elements entering and one that accelerates away for elements leaving.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** Easing curves shared by the transitions. */
object QtEasing {
    /** Fast start, long gentle stop: for things coming in. */
    val emphasizedDecelerate: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /** Gentle start, fast finish: for things going out. */
    val emphasizedAccelerate: Easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
}
