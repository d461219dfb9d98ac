/*
 * Stand-in for NewPipe Extractor's KioskExtractor, written for this project: reads one kiosk's
 * list from the catalogue (fetchPage, or on first use) and hands it out a page at a time.
 */
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class KioskExtractor {
    private final StreamingService service;
    private final String kioskId;
    private final Page initialPage;
    private Catalogue catalogue;
    private List<StreamInfoItem> items;

    KioskExtractor(StreamingService service, String kioskId, Page initialPage) {
        this.service = service;
        this.kioskId = kioskId;
        this.initialPage = initialPage;
    }

    public void fetchPage() throws IOException, ExtractionException {
        catalogue = Catalogue.of(service);
        items = catalogue.kiosk(kioskId);
    }

    public InfoItemsPage<StreamInfoItem> getInitialPage() throws IOException, ExtractionException {
        return getPage(initialPage);
    }

    public InfoItemsPage<StreamInfoItem> getPage(Page page) throws IOException, ExtractionException {
        if (items == null) fetchPage();
        return catalogue.page(items, page);
    }
}
