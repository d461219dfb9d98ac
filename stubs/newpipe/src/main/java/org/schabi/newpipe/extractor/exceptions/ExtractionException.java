/*
 * Stand-in for NewPipe Extractor's ExtractionException, written for this project: the base of the
 * errors the stand-in throws when it can't answer from the media site's catalogue.
 */
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
