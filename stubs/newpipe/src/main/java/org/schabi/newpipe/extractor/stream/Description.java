/*
 * Stand-in for NewPipe Extractor's Description, written for this project: the text of a video
 * description or a comment (comments may hold HTML).
 */
package org.schabi.newpipe.extractor.stream;

public final class Description {
    private final String content;

    public Description(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
