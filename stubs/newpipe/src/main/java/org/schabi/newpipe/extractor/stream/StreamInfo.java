/*
 * Stand-in for NewPipe Extractor's StreamInfo, written for this project: everything about one
 * video from the catalogue: its streams by kind (muxed, video only, audio), subtitles, chapters,
 * description, likes, the uploader, and as related items the channel's other videos.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;

public final class StreamInfo {
    private final StreamInfoItem item;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<SubtitlesStream> subtitles = new ArrayList<>();
    private final List<StreamSegment> streamSegments = new ArrayList<>();
    private final List<StreamInfoItem> relatedItems;
    private final Description description;
    private final long likeCount;
    private final long uploaderSubscriberCount;
    private final String hlsUrl;
    private final String dashMpdUrl;

    private StreamInfo(Catalogue cat, JSONObject video) throws ContentNotAvailableException {
        this.item = new StreamInfoItem(cat, video);
        JSONArray streams = video.optJSONArray("streams");
        // A video without a "streams" array, or with an empty one, leaves all three stream lists
        // empty and getInfo still returns; NewPipe Extractor's StreamInfo throws when it finds no
        // video or audio stream at all.
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            switch (s.getString("kind")) {
                case "muxed" -> videoStreams.add(new VideoStream(cat, s));
                case "video" -> videoOnlyStreams.add(new VideoStream(cat, s));
                default -> audioStreams.add(new AudioStream(cat, s));
            }
        }
        JSONArray subs = video.optJSONArray("subtitles");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            subtitles.add(new SubtitlesStream(cat, subs.getJSONObject(i)));
        }
        JSONArray chapters = video.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            streamSegments.add(new StreamSegment(c.getString("title"), c.getInt("start")));
        }
        this.relatedItems = cat.relatedTo(video);
        this.description = new Description(video.optString("description"));
        this.likeCount = video.optLong("likes", -1);
        this.uploaderSubscriberCount = cat.channel(video.getString("channel")).optLong("subscribers", -1);
        this.hlsUrl = video.has("hls") ? cat.url(video.getString("hls")) : "";
        this.dashMpdUrl = video.has("dash") ? cat.url(video.getString("dash")) : "";
    }

    /** The video a watch link (any link shape of the service) points at. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return new StreamInfo(cat, cat.video(service.getStreamLHFactory().getId(url)));
    }

    public String getUrl() {
        return item.getUrl();
    }

    public String getName() {
        return item.getName();
    }

    public List<Image> getThumbnails() {
        return item.getThumbnails();
    }

    public StreamType getStreamType() {
        return item.getStreamType();
    }

    public String getUploaderName() {
        return item.getUploaderName();
    }

    public String getUploaderUrl() {
        return item.getUploaderUrl();
    }

    public List<Image> getUploaderAvatars() {
        return item.getUploaderAvatars();
    }

    public long getUploaderSubscriberCount() {
        return uploaderSubscriberCount;
    }

    /** Length in seconds. */
    public long getDuration() {
        return item.getDuration();
    }

    public long getViewCount() {
        return item.getViewCount();
    }

    public long getLikeCount() {
        return likeCount;
    }

    public DateWrapper getUploadDate() {
        return item.getUploadDate();
    }

    public String getTextualUploadDate() {
        return item.getTextualUploadDate();
    }

    public Description getDescription() {
        return description;
    }

    /** Files with picture and sound. */
    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<SubtitlesStream> getSubtitles() {
        return subtitles;
    }

    public List<StreamSegment> getStreamSegments() {
        return streamSegments;
    }

    /** An HLS playlist on the site (catalogue "hls"), or "" when there is none. */
    public String getHlsUrl() {
        return hlsUrl;
    }

    /** A DASH manifest on the site (catalogue "dash"), or "" when there is none. */
    public String getDashMpdUrl() {
        return dashMpdUrl;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }
}
