/*
 * Fixed colours that stay the same whatever accent is chosen: the dark scheme takes its tertiary
 * (warning) and error (coral) colours from here.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.ui.graphics.Color

/** Accent-independent status colours. */
object QtColors {
    /** Amber used for warnings. */
    val warning = Color(0xFFFFB020)

    /** Soft red used for errors on dark backgrounds. */
    val coral = Color(0xFFFF6B6B)
}
