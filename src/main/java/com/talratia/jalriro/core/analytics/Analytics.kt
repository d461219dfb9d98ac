package com.talratia.jalriro.core.analytics

/**
 * App-level analytics contract: what the app tracks (events, screens) goes through here.
 */
interface Analytics {
    /** Track which screen the user is on (e.g. route name). */
    fun screen(name: String)

    /** Track a named event with optional params. */
    fun event(name: String, params: Map<String, Any> = emptyMap())

    /** Non-fatal error logging. */
    fun recordError(t: Throwable)

    /** Toggle analytics. */
    fun setEnabled(enabled: Boolean)
}
