/*
 * Maps a list index to its section, then to that section's key.
 */
package com.talratia.jalriro.feature.video

class ChannelTabsItemKey(
    private val key: (ChannelSection) -> Any,
    private val items: List<ChannelSection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
