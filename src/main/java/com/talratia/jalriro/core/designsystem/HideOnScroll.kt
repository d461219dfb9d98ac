/*
 * Creates one hide-on-scroll state per composition.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** Remember a [HideOnScrollState] wired to the current scope. */
@Composable
fun rememberHideOnScroll(): HideOnScrollState {
    val scope = rememberCoroutineScope()
    // Built only once, so the scope it captures is cancelled, along with any running slide, when
    // this call leaves composition.
    return remember { HideOnScrollState(scope) }
}
