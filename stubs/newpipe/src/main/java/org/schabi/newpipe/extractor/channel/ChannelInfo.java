/*
 * Stand-in for NewPipe Extractor's ChannelInfo, written for this project: a channel's header
 * (name, avatar, banner, subscribers, description) and its tabs: "videos" always, "playlists"
 * when the channel has playlists. Channel links may use the id (/channel/ID) or the handle (/@name).
 */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class ChannelInfo {
    private final ChannelInfoItem item;
    private final List<Image> banners;
    private final List<ListLinkHandler> tabs = new ArrayList<>();

    private ChannelInfo(Catalogue cat, JSONObject channel) throws ContentNotAvailableException {
        this.item = new ChannelInfoItem(cat, channel);
        this.banners = cat.images(channel, "banner");
        String id = channel.getString("id");
        tabs.add(new ListLinkHandler(item.getUrl() + "/videos", id, List.of("videos")));
        if (!cat.playlistsOf(id).isEmpty()) {
            tabs.add(new ListLinkHandler(item.getUrl() + "/playlists", id, List.of("playlists")));
        }
    }

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return new ChannelInfo(cat, cat.channel(service.getChannelLHFactory().getId(url)));
    }

    public String getUrl() {
        return item.getUrl();
    }

    public String getName() {
        return item.getName();
    }

    public List<Image> getAvatars() {
        return item.getThumbnails();
    }

    public List<Image> getBanners() {
        return banners;
    }

    public long getSubscriberCount() {
        return item.getSubscriberCount();
    }

    public String getDescription() {
        return item.getDescription();
    }

    /** The channel's tabs; each one's first content filter names it. */
    public List<ListLinkHandler> getTabs() {
        return tabs;
    }
}
