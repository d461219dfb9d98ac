/*
 * Stand-in for NewPipe Extractor's ChannelInfoItem, written for this project: a channel as a list
 * entry (search results), read from its catalogue entry.
 */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItem;

public final class ChannelInfoItem extends InfoItem {
    private final long subscriberCount;
    private final long streamCount;
    private final String description;

    public ChannelInfoItem(Catalogue cat, JSONObject channel) {
        super(cat.channelUrl(channel), channel.getString("name"), cat.images(channel, "avatar"));
        this.subscriberCount = channel.optLong("subscribers", -1);
        this.streamCount = cat.videoCount(channel.getString("id"));
        this.description = channel.optString("description");
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    /** How many videos the channel has. */
    public long getStreamCount() {
        return streamCount;
    }

    public String getDescription() {
        return description;
    }
}
