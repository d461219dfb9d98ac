package com.talratia.jalriro.core.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A brand mark: a line glyph (null = letter fallback) plus the tile fill. */
class BrandSpec(
    val icon: ImageVector?,
    val background: Brush,
    val tint: Color = Color.White,
)
