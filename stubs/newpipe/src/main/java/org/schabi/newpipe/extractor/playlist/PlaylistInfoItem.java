/*
 * Stand-in for NewPipe Extractor's PlaylistInfoItem, written for this project: a playlist as a
 * list entry; its picture is its first video's.
 */
package org.schabi.newpipe.extractor.playlist;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;

public final class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(Catalogue cat, JSONObject playlist) throws ContentNotAvailableException {
        super(cat.playlistUrl(playlist), playlist.getString("name"), firstPicture(cat, playlist));
        this.uploaderName = cat.channel(playlist.getString("channel")).getString("name");
        // The count is the catalogue list's length, or 0 without a list, so it is never negative;
        // NewPipe Extractor's list extractors can report negative markers here, such as -1 for an
        // unknown count.
        this.streamCount = playlist.optJSONArray("videos") == null ? 0 : playlist.getJSONArray("videos").length();
    }

    private static List<Image> firstPicture(Catalogue cat, JSONObject playlist) throws ContentNotAvailableException {
        JSONArray ids = playlist.optJSONArray("videos");
        return ids == null || ids.isEmpty() ? List.of() : cat.images(cat.video(ids.getString(0)), "thumbnail");
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** How many videos the playlist holds. */
    public long getStreamCount() {
        return streamCount;
    }
}
