/*
 * Stateless singleton function object that ignores whatever argument it receives.
 */
package com.talratia.jalriro.feature.video

// Channel tab strip: default per-item value, always null.
object ChannelTabsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
