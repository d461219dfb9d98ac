/*
 * Holds the shared flow of toast text paired with an error flag.
 */
package com.talratia.jalriro.core.ui

import kotlinx.coroutines.flow.MutableSharedFlow

internal object DesktopToasts {

    val messages = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 16)
}
