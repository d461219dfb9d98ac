/*
 * Stand-in for NewPipe Extractor's SearchQueryHandler, written for this project: a search query
 * with its content filters; the query text is its id.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public final class SearchQueryHandler extends ListLinkHandler {

    public SearchQueryHandler(String url, String searchString, List<String> contentFilters) {
        super(url, searchString, contentFilters);
    }

    public String getSearchString() {
        return getId();
    }
}
