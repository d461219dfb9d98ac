/*
 * Stand-in for NewPipe Extractor's LinkHandlerFactory, written for this project: reads the id out
 * of one kind of link (stream, channel, playlist or kiosk) of one service, and builds the
 * canonical link for an id. Hosts match with any subdomain (www., m., music.).
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

public final class LinkHandlerFactory {
    private final List<String> hosts;
    private final List<Pattern> patterns;
    private final String urlPrefix;

    /** patterns run on "host/path?query" with the host reduced to one of hosts; group 1 is the id. */
    public LinkHandlerFactory(List<String> hosts, List<Pattern> patterns, String urlPrefix) {
        this.hosts = hosts;
        this.patterns = patterns;
        this.urlPrefix = urlPrefix;
    }

    public String getId(String url) throws ParsingException {
        String local = localForm(url);
        if (local != null) {
            for (Pattern p : patterns) {
                Matcher m = p.matcher(local);
                if (m.find()) return m.group(1);
            }
        }
        throw new ParsingException("Unsupported link: " + url);
    }

    public boolean acceptUrl(String url) {
        try {
            getId(url);
            return true;
        } catch (ParsingException e) {
            return false;
        }
    }

    public LinkHandler fromId(String id) {
        return new LinkHandler(urlPrefix + id, id);
    }

    private String localForm(String url) {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        if (uri.getHost() == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (String h : hosts) {
            if (host.equals(h) || host.endsWith("." + h)) {
                return h + (uri.getRawPath() == null ? "" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
        }
        return null;
    }
}
