/*
 * Stand-in for NewPipe Extractor's CommentsInfo, written for this project: a video's comments,
 * paged; getMoreItems with a comment's replies page lists that comment's replies. A video
 * without comments has an empty list.
 */
package org.schabi.newpipe.extractor.comments;

import java.io.IOException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class CommentsInfo extends ListInfo<CommentsInfoItem> {

    private CommentsInfo(String url, String name, InfoItemsPage<CommentsInfoItem> firstPage) {
        super(url, name, firstPage);
    }

    public static CommentsInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        JSONObject video = cat.video(service.getStreamLHFactory().getId(url));
        return new CommentsInfo(cat.streamUrl(video), video.getString("title"), cat.page(cat.comments(video, null), null));
    }

    public static InfoItemsPage<CommentsInfoItem> getMoreItems(StreamingService service, CommentsInfo info, Page page)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        JSONObject video = cat.video(service.getStreamLHFactory().getId(info.getUrl()));
        return cat.page(cat.comments(video, page.getId()), page);
    }
}
