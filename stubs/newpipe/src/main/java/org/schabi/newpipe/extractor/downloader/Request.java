/*
 * Stand-in for NewPipe Extractor's Request, written for this project: one HTTP request (method,
 * URL, headers, optional body) that the stand-in hands to the Downloader.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    /** Header name to its values; the Downloader sends each value. */
    public Map<String, List<String>> headers() {
        return headers;
    }

    /** The request body, or null for none. */
    public byte[] dataToSend() {
        return dataToSend;
    }
}
