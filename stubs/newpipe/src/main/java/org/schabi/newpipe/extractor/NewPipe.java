/*
 * Stand-in for NewPipe Extractor's NewPipe, written for this project: the process-wide setup.
 * init keeps the Downloader every catalogue fetch goes through, and the localization; neither
 * call does any I/O, so they can't fail while the program builds its extractor.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization;
    private static volatile ContentCountry contentCountry;

    private NewPipe() {
    }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        setupLocalization(l, c);
    }

    public static void setupLocalization(Localization l, ContentCountry c) {
        localization = l;
        contentCountry = c;
    }

    /** The Downloader given to init, or null before init. */
    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }
}
