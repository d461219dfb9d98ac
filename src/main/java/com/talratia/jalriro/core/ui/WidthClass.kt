/*
 * Maps a width to its class by testing the bounds in ascending order, first match winning: 700dp
 * fails the 600dp check, passes 840dp and gives MEDIUM.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Adaptive layout breakpoints by window width: below 600dp is compact, below
// 840dp is medium, anything wider is expanded.
enum class WidthClass {
    COMPACT, MEDIUM, EXPANDED;

    companion object {
        fun of(width: Dp): WidthClass = when {
            // Comparisons are strict, so exactly 600dp counts as MEDIUM.
            width < 600.dp -> COMPACT
            width < 840.dp -> MEDIUM
            else -> EXPANDED
        }
    }
}
