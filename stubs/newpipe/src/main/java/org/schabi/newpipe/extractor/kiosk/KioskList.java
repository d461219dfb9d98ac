/*
 * Stand-in for NewPipe Extractor's KioskList, written for this project: a service's kiosks. The
 * media site has one, "trending" (every video, most viewed first), linked as <site>/feed/trending.
 */
package org.schabi.newpipe.extractor.kiosk;

import java.util.Set;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory;

public final class KioskList {
    private final StreamingService service;
    private final LinkHandlerFactory linkHandlerFactory;

    public KioskList(StreamingService service, LinkHandlerFactory linkHandlerFactory) {
        this.service = service;
        this.linkHandlerFactory = linkHandlerFactory;
    }

    public Set<String> getAvailableKiosks() {
        return Set.of(Catalogue.TRENDING);
    }

    /** The kiosk's extractor, starting at page (null: the first page). */
    public KioskExtractor getExtractorById(String kioskId, Page page) throws ContentNotAvailableException {
        known(kioskId);
        return new KioskExtractor(service, kioskId, page);
    }

    public LinkHandlerFactory getListLinkHandlerFactoryByType(String kioskId) throws ContentNotAvailableException {
        known(kioskId);
        return linkHandlerFactory;
    }

    private void known(String kioskId) throws ContentNotAvailableException {
        if (!getAvailableKiosks().contains(kioskId)) {
            throw new ContentNotAvailableException("The media site has no kiosk " + kioskId);
        }
    }
}
