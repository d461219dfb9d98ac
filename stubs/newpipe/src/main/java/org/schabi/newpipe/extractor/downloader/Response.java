/*
 * Stand-in for NewPipe Extractor's Response, written for this project: what a Downloader returns
 * for one request (status, message, headers, body text and the URL finally reached).
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int responseCode;
    private final String responseMessage;
    private final String responseBody;
    private final String latestUrl;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseMessage() {
        return responseMessage;
    }

    public String responseBody() {
        return responseBody;
    }

    /** The URL the response came from, after redirects. */
    public String latestUrl() {
        return latestUrl;
    }
}
