/*
 * Theme values that Material's ColorScheme has no slot for: whether the theme is dark and the two
 * accent lanes with the gradient brush built from them. JalriRoTheme provides one through
 * LocalQtExtras; screens read the lanes as brandStart and brandEnd and the gradient as brand.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Extras of the current theme, read through [LocalQtExtras]. */
@Immutable
class QtExtras(
    val isDark: Boolean,
    val accentBrush: Brush,
    val accent: Color,
    val accentSecondary: Color,
) {
    /** The brand gradient, from [brandStart] to [brandEnd]. */
    val brand: Brush get() = accentBrush

    /** First stop of the brand gradient: the primary accent. */
    val brandStart: Color get() = accent

    /** Second stop of the brand gradient: the partner accent. */
    val brandEnd: Color get() = accentSecondary
}

/** The name a few screens read [LocalQtExtras] under. */
val localQtExtras get() = LocalQtExtras
