/*
 * Stand-in for NewPipe Extractor's SearchQueryHandlerFactory, written for this project: builds a
 * service's search link for a query. The catalogue has one order (best match, then most viewed),
 * so the sort filter only shows in the link.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SearchQueryHandlerFactory {
    private final String urlPrefix;

    public SearchQueryHandlerFactory(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        String url = urlPrefix + URLEncoder.encode(query, StandardCharsets.UTF_8)
            + (contentFilters.isEmpty() ? "" : "&filter=" + String.join(",", contentFilters))
            + (sortFilter == null || sortFilter.isEmpty() ? "" : "&sort=" + sortFilter);
        return new SearchQueryHandler(url, query, contentFilters);
    }
}
