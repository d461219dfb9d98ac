/*
 * Stand-in for NewPipe Extractor's Downloader, written for this project: the HTTP client the
 * extractor does every request through. The program hands its OkHttpDownloader to NewPipe.init;
 * the stand-in fetches the media site's catalogue with it.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {

    /** Runs one request and returns its status, headers and whole body text. */
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
