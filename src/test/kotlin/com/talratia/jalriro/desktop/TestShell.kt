/*
 * Composes the program's window content (DesktopApp) offscreen the way the window does, under a
 * resumed lifecycle: a window's lifecycle is resumed, the offscreen scene's is not, and the
 * navigation entries follow their host.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showShell(shell: ShellState) {
    setContent {
        val owner = remember {
            object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            }
        }
        CompositionLocalProvider(LocalLifecycleOwner provides owner) { DesktopApp(shell) }
    }
    waitForIdle()
}
