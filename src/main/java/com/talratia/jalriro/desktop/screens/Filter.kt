/*
 * Filter choices, each pairing a constant with its display label.
 */
package com.talratia.jalriro.desktop.screens

internal enum class Filter(val label: String) {
    ALL("All"),
    VIDEO("Videos"),
    MUSIC("Music"),
    ACTIVE("Downloading"),
    FAILED("Failed"),
}
