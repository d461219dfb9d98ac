/*
 * Holds one immutable snapshot of desktop player state, with defaults describing an idle player;
 * since every field is a val, changes mean building a new instance, typically with copy.
 */
package com.talratia.jalriro.desktop.player

/**
 * Immutable snapshot of the desktop player state.
 */
data class DesktopPlayback(
    val title: String = "",
    val subtitle: String = "",
    val artwork: String? = null,
    /** Identity of the loaded item; null = nothing playing. */
    val key: String? = null,
    val isVideo: Boolean = true,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val ended: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val volume: Int = 100,
    val muted: Boolean = false,
    val speed: Float = 1f,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val error: String? = null
) {
    /**
     * Derived only from key, so a snapshot with a title or position but a null key still reads as
     * inactive.
     */
    val active: Boolean get() = key != null
}
