/*
 * Lists each state a link can be in, each paired with the label shown for it.
 */
package com.talratia.jalriro.feature.home

enum class LinkState(val label: String) {
    WAITING("Waiting"),
    CHECKING("Checking link"),
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    SKIPPED("Already downloaded"),
    NOT_FOUND("Not found"),
    FAILED("Not downloaded")
}
