/*
 * Keeps two shared no-op composable lambdas, one with a RowScope receiver, for reuse as empty
 * slots.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared empty composable slots used by the components. */
internal object ComposableSingletonsComponents {
    val emptyRowContent: @Composable RowScope.() -> Unit = {}

    val emptyContent: @Composable () -> Unit = {}
}
