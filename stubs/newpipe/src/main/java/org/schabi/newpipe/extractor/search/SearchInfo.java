/*
 * Stand-in for NewPipe Extractor's SearchInfo, written for this project: the catalogue search
 * (Catalogue.search) for a query handler, paged.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

/**
 * Searches the service's Catalogue, unlike NewPipe, which uses the service's search extractor;
 * getMoreItems reruns the full search and pages its result.
 */
public final class SearchInfo extends ListInfo<InfoItem> {

    private SearchInfo(SearchQueryHandler query, InfoItemsPage<InfoItem> firstPage) {
        super(query.getUrl(), query.getSearchString(), firstPage);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return new SearchInfo(query, cat.page(cat.search(query.getSearchString(), query.getContentFilters()), null));
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler query, Page page)
        throws IOException, ExtractionException {
        Catalogue cat = Catalogue.of(service);
        return cat.page(cat.search(query.getSearchString(), query.getContentFilters()), page);
    }
}
