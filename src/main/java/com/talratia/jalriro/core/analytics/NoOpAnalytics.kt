/*
 * Implements Analytics as a stateless singleton whose every call returns Unit at once.
 */
package com.talratia.jalriro.core.analytics

/** Analytics that ignores every call. */
object NoOpAnalytics : Analytics {
    override fun screen(name: String) = Unit
    override fun event(name: String, params: Map<String, Any>) = Unit
    override fun recordError(t: Throwable) = Unit
    /**
     * No enabled flag is stored, so enabling it never turns tracking on.
     */
    override fun setEnabled(enabled: Boolean) = Unit
}
