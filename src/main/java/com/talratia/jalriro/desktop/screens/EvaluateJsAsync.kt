/*
 * Runs a JavaScript expression in the page and discards its result.
 */
package com.talratia.jalriro.desktop.screens

private suspend fun evaluateJsAsync(expression: String) {
    EmbeddedBrowserEngine.evaluateJsBlocking(expression)
}
