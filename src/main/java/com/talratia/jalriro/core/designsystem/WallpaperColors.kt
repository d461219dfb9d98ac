/*
 * Provides this platform's wallpaper-colour hooks, which report no support and always return no
 * scheme.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

@Composable
fun wallpaperColorScheme(dark: Boolean): ColorScheme? = null

val supportsWallpaperColors: Boolean
    get() = false
