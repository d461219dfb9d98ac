/*
 * Stand-in for NewPipe Extractor's Page, written for this project: the token for the next page
 * of a list. The program only passes it back; the stand-in reads the offset into the list and,
 * for comment replies, the id of the comment replied to.
 */
package org.schabi.newpipe.extractor;

public final class Page {
    private final String id;
    private final int offset;

    public Page(String id, int offset) {
        this.id = id;
        this.offset = offset;
    }

    /** The comment whose replies this page lists, or null for the list itself. */
    public String getId() {
        return id;
    }

    public int getOffset() {
        return offset;
    }
}
