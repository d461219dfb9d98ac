/*
 * Stand-in for NewPipe Extractor's StreamSegment, written for this project: one chapter of a
 * video (catalogue "chapters": title and start second).
 */
package org.schabi.newpipe.extractor.stream;

public final class StreamSegment {
    private final String title;
    private final int startTimeSeconds;

    public StreamSegment(String title, int startTimeSeconds) {
        this.title = title;
        this.startTimeSeconds = startTimeSeconds;
    }

    public String getTitle() {
        return title;
    }

    public int getStartTimeSeconds() {
        return startTimeSeconds;
    }
}
