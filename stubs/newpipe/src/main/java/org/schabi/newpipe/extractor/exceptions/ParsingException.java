/*
 * Stand-in for NewPipe Extractor's ParsingException, written for this project: a link, filter or
 * catalogue the stand-in can't read.
 */
package org.schabi.newpipe.extractor.exceptions;

public class ParsingException extends ExtractionException {

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
