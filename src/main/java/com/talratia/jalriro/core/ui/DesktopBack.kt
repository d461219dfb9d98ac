/*
 * Routes desktop back presses: entries are appended to a shared list, and the newest enabled entry
 * wins.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.runtime.State

/**
 * Stack of back handlers registered by [QtBackHandler]. [dispatch] runs the
 * topmost enabled one and returns whether anything handled it.
 */
internal object DesktopBack {

    // Guarded by its own lock: registration and dispatch may come from different threads.
    internal val handlers = mutableListOf<State<Pair<Boolean, () -> Unit>>>()

    fun dispatch(): Boolean {
        // The handler runs outside the lock. With A enabled and then B disabled, A runs.
        val top = synchronized(handlers) { handlers.lastOrNull { it.value.first } }
        return if (top == null) false else {
            top.value.second()
            true
        }
    }
}
