/*
 * Keeps at most eight channel infos by URL, dropping the least recently accessed first.
 */
package com.talratia.jalriro.core.extractor

import org.schabi.newpipe.extractor.channel.ChannelInfo

internal class ChannelInfoCache : LinkedHashMap<String, ChannelInfo>(8, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ChannelInfo>?): Boolean = size > 8
}
