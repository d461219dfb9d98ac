/*
 * Part of the NewPipe Extractor stand-in, written for this project (NewPipe has no class of this
 * name): the media site's catalogue.json, which every stand-in service reads, and what the
 * stand-in computes from it: search, suggestions, trending, channel, playlist and related lists,
 * comments and paging. The site's base URL comes from the system property jalriro.mediasite, else
 * the environment variable JALRIRO_MEDIASITE (e.g. http://127.0.0.1:8765). Each call fetches
 * <base>/catalogue.json afresh through the Downloader given to NewPipe.init; the file paths in it
 * ("media/a.mp4", "img/a.jpg") are relative to the base URL. stubs/README.md describes the fields.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public final class Catalogue {
    /** The setting that names the media site: system property first, then environment variable. */
    public static final String PROPERTY = "jalriro.mediasite";
    public static final String ENV = "JALRIRO_MEDIASITE";
    /** The one kiosk: every video, most viewed first. */
    public static final String TRENDING = "trending";

    private static final Comparator<JSONObject> NEWEST =
        Comparator.comparing((JSONObject v) -> date(v, "uploaded"),
            Comparator.nullsLast(Comparator.comparing(DateWrapper::offsetDateTime).reversed()));
    private static final Comparator<JSONObject> MOST_VIEWED =
        Comparator.comparingLong((JSONObject v) -> v.optLong("views")).reversed();

    private record Hit(int score, InfoItem item) { }

    private final StreamingService service;
    private final String base;
    private final int pageSize;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<>();

    private Catalogue(StreamingService service, String base, JSONObject root) {
        this.service = service;
        this.base = base;
        this.pageSize = root.optInt("pageSize", 20);
        index(root.optJSONArray("videos"), videos);
        index(root.optJSONArray("channels"), channels);
        index(root.optJSONArray("playlists"), playlists);
    }

    private static void index(JSONArray entries, Map<String, JSONObject> into) {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject o = entries.getJSONObject(i);
            into.put(o.getString("id"), o);
        }
    }

    /** Fetches the catalogue for one service's links. */
    public static Catalogue of(StreamingService service) throws IOException, ExtractionException {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isBlank()) base = System.getenv(ENV);
        if (base == null || base.isBlank()) {
            throw new ExtractionException("No media site: set the system property " + PROPERTY
                + " or the environment variable " + ENV);
        }
        base = base.trim().replaceFirst("/+$", "");
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new ExtractionException("NewPipe.init was not called");
        String url = base + "/catalogue.json";
        Response r = downloader.execute(new Request("GET", url, Map.of(), null));
        if (r.responseCode() != 200) {
            throw new IOException(url + ": HTTP " + r.responseCode() + " " + r.responseMessage());
        }
        try {
            return new Catalogue(service, base, new JSONObject(r.responseBody()));
        } catch (JSONException e) {
            throw new ParsingException("Bad catalogue " + url + ": " + e.getMessage(), e);
        }
    }

    // ---------- entries and links ----------

    public JSONObject video(String id) throws ContentNotAvailableException {
        return entry(videos, id, "video");
    }

    /** A channel by id or by handle ("@name"). */
    public JSONObject channel(String idOrHandle) throws ContentNotAvailableException {
        for (JSONObject c : channels.values()) {
            if (idOrHandle.equalsIgnoreCase(c.optString("handle"))) return c;
        }
        return entry(channels, idOrHandle, "channel");
    }

    public JSONObject playlist(String id) throws ContentNotAvailableException {
        return entry(playlists, id, "playlist");
    }

    private static JSONObject entry(Map<String, JSONObject> in, String id, String what)
        throws ContentNotAvailableException {
        JSONObject o = in.get(id);
        if (o == null) throw new ContentNotAvailableException("The media site has no " + what + " " + id);
        return o;
    }

    public String streamUrl(JSONObject video) {
        return service.getStreamLHFactory().fromId(video.getString("id")).getUrl();
    }

    public String channelUrl(JSONObject channel) {
        return service.getChannelLHFactory().fromId(channel.getString("id")).getUrl();
    }

    public String playlistUrl(JSONObject playlist) {
        return service.getPlaylistLHFactory().fromId(playlist.getString("id")).getUrl();
    }

    /** The site URL of a catalogue file path. */
    public String url(String file) {
        return base + "/" + file;
    }

    /** The picture under key ({"file", "height"}), as a one-image list, or none. */
    public List<Image> images(JSONObject entry, String key) {
        JSONObject img = entry.optJSONObject(key);
        return img == null ? List.of() : List.of(new Image(url(img.getString("file")), img.optInt("height")));
    }

    /** An ISO-8601 date field (2024-05-14T06:30:00Z), or null when absent. */
    public static DateWrapper date(JSONObject entry, String key) {
        String s = entry.optString(key, "");
        return s.isEmpty() ? null : new DateWrapper(OffsetDateTime.parse(s));
    }

    /** The date as the site prints it (2024-05-14), or null when absent. */
    public static String textualDate(JSONObject entry, String key) {
        DateWrapper d = date(entry, key);
        return d == null ? null : d.offsetDateTime().toLocalDate().toString();
    }

    /** "type" names a StreamType; a plain video when absent. */
    public static StreamType streamType(JSONObject video) {
        return StreamType.valueOf(video.optString("type", StreamType.VIDEO_STREAM.name()));
    }

    private static boolean isMusic(JSONObject video) {
        StreamType t = streamType(video);
        return t == StreamType.AUDIO_STREAM || t == StreamType.AUDIO_LIVE_STREAM;
    }

    // ---------- lists ----------

    private List<StreamInfoItem> streamItems(List<JSONObject> list) throws ContentNotAvailableException {
        List<StreamInfoItem> out = new ArrayList<>();
        for (JSONObject v : list) out.add(new StreamInfoItem(this, v));
        return out;
    }

    private List<JSONObject> uploadsOf(String channelId) {
        return videos.values().stream()
            .filter(v -> channelId.equals(v.getString("channel"))).sorted(NEWEST).toList();
    }

    /** A channel's videos, newest first. */
    public List<StreamInfoItem> videosOf(String channelId) throws ContentNotAvailableException {
        return streamItems(uploadsOf(channelId));
    }

    public int videoCount(String channelId) {
        return uploadsOf(channelId).size();
    }

    /** The other videos of the video's channel, newest first. */
    public List<StreamInfoItem> relatedTo(JSONObject video) throws ContentNotAvailableException {
        String id = video.getString("id");
        return streamItems(uploadsOf(video.getString("channel")).stream()
            .filter(v -> !id.equals(v.getString("id"))).toList());
    }

    public List<PlaylistInfoItem> playlistsOf(String channelId) throws ContentNotAvailableException {
        List<PlaylistInfoItem> out = new ArrayList<>();
        for (JSONObject p : playlists.values()) {
            if (channelId.equals(p.getString("channel"))) out.add(new PlaylistInfoItem(this, p));
        }
        return out;
    }

    /** A playlist's videos in playlist order. */
    public List<StreamInfoItem> playlistVideos(JSONObject playlist) throws ContentNotAvailableException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = playlist.optJSONArray("videos");
        for (int i = 0; ids != null && i < ids.length(); i++) list.add(video(ids.getString(i)));
        return streamItems(list);
    }

    public List<StreamInfoItem> kiosk(String id) throws ContentNotAvailableException {
        if (!TRENDING.equals(id)) throw new ContentNotAvailableException("The media site has no kiosk " + id);
        return streamItems(videos.values().stream().sorted(MOST_VIEWED).toList());
    }

    /** A video's comments, or the replies to one of them (replyTo = its id). */
    public List<CommentsInfoItem> comments(JSONObject video, String replyTo) throws ContentNotAvailableException {
        JSONArray list = video.optJSONArray("comments");
        if (replyTo != null) {
            JSONArray replies = null;
            for (int i = 0; list != null && i < list.length(); i++) {
                if (replyTo.equals(list.getJSONObject(i).optString("id"))) {
                    replies = list.getJSONObject(i).optJSONArray("replies");
                }
            }
            if (replies == null) throw new ContentNotAvailableException("No replies to comment " + replyTo);
            list = replies;
        }
        List<CommentsInfoItem> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            out.add(new CommentsInfoItem(this, list.getJSONObject(i), streamUrl(video)));
        }
        return out;
    }

    /** The page of all that starts at page's offset (null: the first page). */
    public <T> InfoItemsPage<T> page(List<T> all, Page page) {
        String id = page == null ? null : page.getId();
        int from = Math.min(all.size(), page == null ? 0 : page.getOffset());
        int to = Math.min(all.size(), from + pageSize);
        return new InfoItemsPage<>(List.copyOf(all.subList(from, to)), to < all.size() ? new Page(id, to) : null);
    }

    // ---------- search and suggestions ----------

    /**
     * Videos, channels and playlists whose words start with any query word (titles, channel
     * names, tags), most matched words first, then most viewed. Content filters: "all" (also
     * the empty list), "videos", "music_songs"/"music_videos" (audio tracks), "channels",
     * "music_artists" (channels with audio tracks), "playlists", "music_playlists"/"music_albums"
     * (playlists holding audio tracks).
     */
    public List<InfoItem> search(String query, List<String> contentFilters) throws ExtractionException {
        Set<String> f = new HashSet<>(contentFilters);
        boolean all = f.isEmpty() | f.remove("all");
        boolean plainVideos = all | f.remove("videos");
        boolean songs = all | f.remove("music_songs") | f.remove("music_videos");
        boolean allChannels = all | f.remove("channels");
        boolean artists = f.remove("music_artists");
        boolean allPlaylists = all | f.remove("playlists");
        boolean albums = f.remove("music_playlists") | f.remove("music_albums");
        if (!f.isEmpty()) throw new ParsingException("Unknown content filter " + f);

        List<String> words = words(query);
        List<Hit> hits = new ArrayList<>();
        for (JSONObject v : videos.values().stream().sorted(MOST_VIEWED).toList()) {
            if (!(isMusic(v) ? songs : plainVideos)) continue;
            int score = score(words, v.getString("title"), channel(v.getString("channel")).getString("name"),
                v.has("tags") ? v.getJSONArray("tags").join(" ") : "");
            if (score > 0) hits.add(new Hit(score, new StreamInfoItem(this, v)));
        }
        for (JSONObject c : channels.values()) {
            String id = c.getString("id");
            if (!(allChannels || artists && uploadsOf(id).stream().anyMatch(Catalogue::isMusic))) continue;
            int score = score(words, c.getString("name"), c.optString("handle"));
            if (score > 0) hits.add(new Hit(score, new ChannelInfoItem(this, c)));
        }
        for (JSONObject p : playlists.values()) {
            if (!allPlaylists && !(albums && hasMusic(p))) continue;
            int score = score(words, p.getString("name"), channel(p.getString("channel")).getString("name"));
            if (score > 0) hits.add(new Hit(score, new PlaylistInfoItem(this, p)));
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed());
        return hits.stream().map(Hit::item).toList();
    }

    private boolean hasMusic(JSONObject playlist) throws ContentNotAvailableException {
        JSONArray ids = playlist.optJSONArray("videos");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (isMusic(video(ids.getString(i)))) return true;
        }
        return false;
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            .filter(w -> !w.isEmpty()).toList();
    }

    /** How many query words start a word of the texts. */
    private static int score(List<String> query, String... texts) {
        List<String> have = words(String.join(" ", texts));
        return (int) query.stream().distinct().filter(q -> have.stream().anyMatch(w -> w.startsWith(q))).count();
    }

    /** Titles that start with text (any case), most viewed first, at most ten. */
    public List<String> suggestions(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return List.of();
        return videos.values().stream().sorted(MOST_VIEWED).map(v -> v.getString("title"))
            .filter(title -> title.toLowerCase(Locale.ROOT).startsWith(t)).limit(10).toList();
    }
}
