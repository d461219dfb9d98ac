/*
 * Common UI helpers: a shortcut for non-error toasts, and wording that depends on
 * isMobilePlatform.
 */
package com.talratia.jalriro.core.ui

/** Shows a non-error message. */
fun Toaster.show(message: String) {
    show(message, false)
}

/** Screen wording used wherever the text differs by device. */
val thisDevice: String get() = if (isMobilePlatform) "this phone" else "this computer"
