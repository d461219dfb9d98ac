/*
 * Stand-in for NewPipe Extractor's ReCaptchaException, written for this project: the site asked
 * for a captcha (the program's OkHttpDownloader throws it for HTTP 429).
 */
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {

    public ReCaptchaException(String message, String url) {
        super(message + ": " + url);
    }
}
