/*
 * Stand-in for NewPipe Extractor's ChannelTabInfo, written for this project: one tab of a channel
 * (a handler from ChannelInfo.getTabs), paged: "videos" lists the channel's videos newest first,
 * "playlists" its playlists.
 */
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

/**
 * Builds a channel tab's whole item list from the catalogue on every call and slices one page out
 * of it, whereas NewPipe Extractor fetches the tab through the service's channel tab extractor.
 */
public final class ChannelTabInfo extends ListInfo<InfoItem> {

    private ChannelTabInfo(ListLinkHandler tab, InfoItemsPage<InfoItem> firstPage) {
        super(tab.getUrl(), tab.getContentFilters().get(0), firstPage);
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return new ChannelTabInfo(tab, cat.page(items(cat, tab), null));
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return cat.page(items(cat, tab), page);
    }

    private static List<InfoItem> items(Catalogue cat, ListLinkHandler tab) throws ExtractionException {
        String id = cat.channel(tab.getId()).getString("id");
        String filter = tab.getContentFilters().isEmpty() ? "" : tab.getContentFilters().get(0);
        return switch (filter) {
            case "videos" -> List.copyOf(cat.videosOf(id));
            case "playlists" -> List.copyOf(cat.playlistsOf(id));
            default -> throw new ParsingException("No channel tab \"" + filter + "\"");
        };
    }
}
