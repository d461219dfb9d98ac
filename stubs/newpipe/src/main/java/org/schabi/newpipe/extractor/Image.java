/*
 * Stand-in for NewPipe Extractor's Image, written for this project: a picture on the media site,
 * its height in pixels (0 when unknown) and the rough size class that height falls in.
 */
package org.schabi.newpipe.extractor;

public final class Image {

    public enum ResolutionLevel { UNKNOWN, LOW, MEDIUM, HIGH }

    private final String url;
    private final int height;

    public Image(String url, int height) {
        this.url = url;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    public ResolutionLevel getEstimatedResolutionLevel() {
        if (height <= 0) return ResolutionLevel.UNKNOWN;
        if (height < 175) return ResolutionLevel.LOW;
        if (height < 720) return ResolutionLevel.MEDIUM;
        return ResolutionLevel.HIGH;
    }
}
