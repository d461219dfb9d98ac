/*
 * Stand-in for NewPipe Extractor's ContentNotAvailableException, written for this project: the
 * catalogue has no video, channel, playlist or kiosk with the asked id.
 */
package org.schabi.newpipe.extractor.exceptions;

public class ContentNotAvailableException extends ParsingException {

    public ContentNotAvailableException(String message) {
        super(message);
    }
}
