/*
 * The rule for scheduled downloads: a task waits while its start time lies in the future, or
 * while it asks for Wi-Fi and the connection isn't Wi-Fi.
 */
package com.talratia.jalriro.core.model

object DownloadLater {
    /** True while a task with [startAfter] (0 = now) and [wifiOnly] must not start yet. */
    fun waiting(startAfter: Long, wifiOnly: Boolean, onWifi: Boolean, now: Long): Boolean =
        startAfter > now || (wifiOnly && !onWifi)
}
