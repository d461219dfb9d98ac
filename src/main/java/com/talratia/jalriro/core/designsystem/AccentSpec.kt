/*
 * Holds the colours of one theme accent, which Theme.kt maps from each ThemeAccent and turns into
 * the dark and light colour schemes.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.ui.graphics.Color

/** Accent colors for dark and light themes, plus a [partner] hue paired with the accent. */
internal data class AccentSpec(val dark: Color, val light: Color, val partner: Color)
