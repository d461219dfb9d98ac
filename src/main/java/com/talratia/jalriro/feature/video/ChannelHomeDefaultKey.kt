/*
 * Stateless singleton function object that ignores whatever argument it receives.
 */
package com.talratia.jalriro.feature.video

// Channel home list: default per-item value, always null.
object ChannelHomeDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
