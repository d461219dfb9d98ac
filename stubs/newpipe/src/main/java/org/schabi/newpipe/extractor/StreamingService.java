/*
 * Stand-in for NewPipe Extractor's StreamingService, written for this project. Links keep the
 * site's own shapes: <site>/watch?v=ID (also /shorts/ID, /live/ID, /embed/ID and, for YouTube,
 * youtu.be/ID), <site>/channel/ID or <site>/@handle, <site>/playlist?list=ID, <site>/feed/ID for
 * kiosks. The ids are looked up in the media site's catalogue.
 */
package org.schabi.newpipe.extractor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.suggestion.SuggestionExtractor;

public class StreamingService {

    public enum LinkType { NONE, STREAM, CHANNEL, PLAYLIST }

    private final LinkHandlerFactory streamLHFactory;
    private final LinkHandlerFactory channelLHFactory;
    private final LinkHandlerFactory playlistLHFactory;
    private final SearchQueryHandlerFactory searchQHFactory;
    private final KioskList kioskList;
    private final SuggestionExtractor suggestionExtractor;

    /** baseUrl like https://www.youtube.com; shortHost a host whose path is a video id, or null. */
    StreamingService(String baseUrl, String shortHost) {
        String host = URI.create(baseUrl).getHost().replaceFirst("^www\\.", "");
        List<String> hosts = shortHost == null ? List.of(host) : List.of(host, shortHost);
        String h = "^" + Pattern.quote(host);
        List<Pattern> stream = new ArrayList<>();
        stream.add(Pattern.compile(h + "/(?:watch\\?(?:.*&)?v=|shorts/|live/|embed/|v/)([\\w-]+)"));
        if (shortHost != null) stream.add(Pattern.compile("^" + Pattern.quote(shortHost) + "/([\\w-]+)"));
        streamLHFactory = new LinkHandlerFactory(hosts, stream, baseUrl + "/watch?v=");
        channelLHFactory = new LinkHandlerFactory(hosts,
            List.of(Pattern.compile(h + "/channel/([\\w-]+)"), Pattern.compile(h + "/(@[\\w.-]+)")),
            baseUrl + "/channel/");
        playlistLHFactory = new LinkHandlerFactory(hosts,
            List.of(Pattern.compile(h + "/playlist\\?(?:.*&)?list=([\\w-]+)")), baseUrl + "/playlist?list=");
        kioskList = new KioskList(this,
            new LinkHandlerFactory(hosts, List.of(Pattern.compile(h + "/feed/([\\w-]+)")), baseUrl + "/feed/"));
        searchQHFactory = new SearchQueryHandlerFactory(baseUrl + "/results?search_query=");
        suggestionExtractor = new SuggestionExtractor(this);
    }

    /** What a link points at; NONE for other sites and for pages that are no item. */
    public LinkType getLinkTypeByUrl(String url) {
        if (streamLHFactory.acceptUrl(url)) return LinkType.STREAM;
        if (channelLHFactory.acceptUrl(url)) return LinkType.CHANNEL;
        if (playlistLHFactory.acceptUrl(url)) return LinkType.PLAYLIST;
        return LinkType.NONE;
    }

    public LinkHandlerFactory getStreamLHFactory() {
        return streamLHFactory;
    }

    public LinkHandlerFactory getChannelLHFactory() {
        return channelLHFactory;
    }

    public LinkHandlerFactory getPlaylistLHFactory() {
        return playlistLHFactory;
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchQHFactory;
    }

    public KioskList getKioskList() {
        return kioskList;
    }

    public SuggestionExtractor getSuggestionExtractor() {
        return suggestionExtractor;
    }
}
