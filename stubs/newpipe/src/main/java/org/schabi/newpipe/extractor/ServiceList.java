/*
 * Stand-in for NewPipe Extractor's ServiceList, written for this project: the four services the
 * program routes to. Each reads the same media-site catalogue; they differ only in the site
 * address their links carry. Building them does no I/O.
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {

    public static final StreamingService YouTube = new StreamingService("https://www.youtube.com", "youtu.be");
    public static final StreamingService SoundCloud = new StreamingService("https://soundcloud.com", null);
    public static final StreamingService Bandcamp = new StreamingService("https://bandcamp.com", null);
    public static final StreamingService MediaCCC = new StreamingService("https://media.ccc.de", null);

    private ServiceList() {
    }
}
