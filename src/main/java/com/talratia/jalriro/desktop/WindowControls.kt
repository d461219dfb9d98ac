/*
 * The window's fullscreen switch as the content sees it: a query and a setter, built by the window
 * lambda over its WindowState and handed down through LocalWindowControls. Content composed without
 * a window (the window-less lambda, tests) reads a window that is never fullscreen.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.staticCompositionLocalOf

/** Fullscreen query and setter of the application window. */
class WindowControls(
    val isFullscreen: () -> Boolean,
    val setFullscreen: (Boolean) -> Unit,
)

/** The controls of the window the content is composed in. */
val LocalWindowControls = staticCompositionLocalOf { WindowControls({ false }, {}) }
