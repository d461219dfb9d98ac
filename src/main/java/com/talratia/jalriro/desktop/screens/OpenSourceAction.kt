/*
 * Binds a handler and a source string into a no-argument function that calls the handler with that
 * string.
 */
package com.talratia.jalriro.desktop.screens

/**
 * Source action for a download card: passes the task's source to the
 * open handler.
 */
class OpenSourceAction(
    private val onOpenSource: (String) -> Unit,
    private val source: String,
) : () -> Unit {
    override fun invoke() {
        onOpenSource(source)
    }
}
