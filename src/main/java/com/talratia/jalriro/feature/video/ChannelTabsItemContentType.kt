/*
 * Maps an index to its section, then to that section's content type, possibly null.
 */
package com.talratia.jalriro.feature.video

class ChannelTabsItemContentType(
    private val contentType: (ChannelSection) -> Any?,
    private val items: List<ChannelSection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
