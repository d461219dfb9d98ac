/*
 * Stand-in for NewPipe Extractor's StreamInfoItem, written for this project: a video as a list
 * entry, read from its catalogue entry and its channel's.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.localization.DateWrapper;

/**
 * Builds a video list entry once from its catalogue JSON and its channel's entry, with no setters;
 * NewPipe Extractor's class instead takes service id, URL, name and stream type and gets the other
 * fields through setters.
 */
public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String uploaderUrl;
    private final List<Image> uploaderAvatars;
    private final long duration;
    private final long viewCount;
    private final DateWrapper uploadDate;
    private final String textualUploadDate;
    private final StreamType streamType;
    private final boolean shortFormContent;

    public StreamInfoItem(Catalogue cat, JSONObject video) throws ContentNotAvailableException {
        super(cat.streamUrl(video), video.getString("title"), cat.images(video, "thumbnail"));
        JSONObject channel = cat.channel(video.getString("channel"));
        this.uploaderName = channel.getString("name");
        this.uploaderUrl = cat.channelUrl(channel);
        this.uploaderAvatars = cat.images(channel, "avatar");
        this.duration = video.optLong("duration", -1);
        this.viewCount = video.optLong("views", -1);
        this.uploadDate = Catalogue.date(video, "uploaded");
        this.textualUploadDate = Catalogue.textualDate(video, "uploaded");
        this.streamType = Catalogue.streamType(video);
        this.shortFormContent = video.optBoolean("short");
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public String getUploaderUrl() {
        return uploaderUrl;
    }

    public List<Image> getUploaderAvatars() {
        return uploaderAvatars;
    }

    /** Length in seconds. */
    public long getDuration() {
        return duration;
    }

    public long getViewCount() {
        return viewCount;
    }

    public DateWrapper getUploadDate() {
        return uploadDate;
    }

    public String getTextualUploadDate() {
        return textualUploadDate;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public boolean isShortFormContent() {
        return shortFormContent;
    }
}
