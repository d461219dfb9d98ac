/*
 * Stand-in for NewPipe Extractor's PlaylistInfo, written for this project: a playlist's header
 * and its videos in playlist order, paged.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Reads the playlist and its videos from the catalogue, looking the playlist up again on each
 * getMoreItems call, whereas NewPipe Extractor fetches it through the service's playlist
 * extractor.
 */
public final class PlaylistInfo extends ListInfo<StreamInfoItem> {
    private final PlaylistInfoItem item;

    private PlaylistInfo(PlaylistInfoItem item, InfoItemsPage<StreamInfoItem> firstPage) {
        super(item.getUrl(), item.getName(), firstPage);
        this.item = item;
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        var playlist = cat.playlist(service.getPlaylistLHFactory().getId(url));
        return new PlaylistInfo(new PlaylistInfoItem(cat, playlist), cat.page(cat.playlistVideos(playlist), null));
    }

    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return cat.page(cat.playlistVideos(cat.playlist(service.getPlaylistLHFactory().getId(url))), page);
    }

    public List<Image> getThumbnails() {
        return item.getThumbnails();
    }

    public String getUploaderName() {
        return item.getUploaderName();
    }

    public long getStreamCount() {
        return item.getStreamCount();
    }
}
