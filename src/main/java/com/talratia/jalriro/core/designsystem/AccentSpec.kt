package com.talratia.jalriro.core.designsystem

import androidx.compose.ui.graphics.Color

/** Accent colors for dark and light themes, plus a [partner] hue paired with the accent. */
internal data class AccentSpec(val dark: Color, val light: Color, val partner: Color)
