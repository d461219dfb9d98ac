/*
 * Stand-in for NewPipe Extractor's ListInfo, written for this project: a list (search results, a
 * kiosk, a channel tab, a playlist, comments) with its first page of items.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListInfo<T> {
    private final String url;
    private final String name;
    private final InfoItemsPage<T> firstPage;

    protected ListInfo(String url, String name, InfoItemsPage<T> firstPage) {
        this.url = url;
        this.name = name;
        this.firstPage = firstPage;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /** The items of the first page. */
    public List<T> getRelatedItems() {
        return firstPage.getItems();
    }

    public Page getNextPage() {
        return firstPage.getNextPage();
    }
}
