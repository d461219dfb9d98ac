/*
 * Stand-in for NewPipe Extractor's KioskInfo, written for this project: a kiosk read by its link
 * (<site>/feed/<id>), paged.
 */
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * KioskInfo takes any kiosk link's id through the trending kiosk's link factory and uses that id
 * as the name; NewPipe Extractor picks the extractor by the link and names the kiosk with what
 * that extractor reads from the site.
 */
public final class KioskInfo extends ListInfo<StreamInfoItem> {

    private KioskInfo(String url, String name, InfoItemsPage<StreamInfoItem> firstPage) {
        super(url, name, firstPage);
    }

    public static KioskInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        String id = service.getKioskList().getListLinkHandlerFactoryByType(Catalogue.TRENDING).getId(url);
        Catalogue cat = Catalogue.of(service);
        return new KioskInfo(url, id, cat.page(cat.kiosk(id), null));
    }

    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
        throws IOException, ExtractionException {
        String id = service.getKioskList().getListLinkHandlerFactoryByType(Catalogue.TRENDING).getId(url);
        Catalogue cat = Catalogue.of(service);
        return cat.page(cat.kiosk(id), page);
    }
}
