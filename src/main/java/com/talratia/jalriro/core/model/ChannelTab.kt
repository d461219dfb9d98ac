/*
 * Defines the channel tabs, each carrying its display label.
 */
package com.talratia.jalriro.core.model

/** A top-level channel tab with its label. */
enum class ChannelTab(val label: String) {
    VIDEOS("Videos"), SHORTS("Shorts"), LIVE("Live"), PLAYLISTS("Playlists"), RELEASES("Releases"),
}
