/*
 * Builds a channel's details by loading the channel info, paging the videos of its first tab and
 * listing the tabs it offers. Without a token it fetches everything fresh; with one it fetches the
 * next page.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.ChannelDetails
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page

import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo

// `more` is the extractor's next-page token; null loads the first page and refreshes the cached channel info.
internal suspend fun NewPipeMediaExtractor.channelDetails(url: String, more: Any?): ChannelDetails {
    val service = serviceFor(url)
    // Only a first-page call stores fresh info in channelInfos; a later page goes through
    // channelInfo(url) instead.
    val info =
        if (more == null) ChannelInfo.getInfo(service, url).also { channelInfos[url] = it }
        else channelInfo(url)
    val item = MediaItem(info.url, info.name, best(info.avatars), info.name,
        kind = ItemKind.CHANNEL, subscriberCount = info.subscriberCount)
    // Videos come from the first tab only, and a channel with no tabs gets an empty page.
    val handler = info.tabs.firstOrNull()
    val videos = when {
        handler == null -> Page(emptyList())
        more == null -> ChannelTabInfo.getInfo(service, handler).let { tab ->
            Page(tab.relatedItems.mapNotNull { it.toItem() }, tab.nextPage)
        }
        else -> ChannelTabInfo.getMoreItems(service, handler, more as org.schabi.newpipe.extractor.Page).let { page ->
            Page(page.items.mapNotNull { it.toItem() }, page.nextPage)
        }
    }
    // tabs maps each tab's first content filter through tabOf, dropping unmapped filters
    // and duplicates.
    return ChannelDetails(
        item = item,
        banner = best(info.banners),
        description = info.description,
        videos = videos,
        tabs = info.tabs.mapNotNull { it.contentFilters.firstOrNull()?.let(this::tabOf) }.distinct(),
    )
}
