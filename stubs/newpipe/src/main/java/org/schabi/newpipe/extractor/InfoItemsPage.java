/*
 * Stand-in for NewPipe Extractor's InfoItemsPage, written for this project: one page of a list
 * and the token of the page after it (null on the last page).
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public final class InfoItemsPage<T> {
    private final List<T> items;
    private final Page nextPage;

    public InfoItemsPage(List<T> items, Page nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    public List<T> getItems() {
        return items;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
