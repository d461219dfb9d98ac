/*
 * Holds one composable lambda that shows a fixed line of hint text.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object, its lambda is created once and shared by every caller.
 */
internal object ComposableSingletonsDesktopBrowserScreen {
    // Placeholder text for the empty address bar
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search Google or type any URL (instagram.com, facebook.com, x.com...)")
    }
}
