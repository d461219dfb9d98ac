/*
 * Stand-in for NewPipe Extractor's DateWrapper, written for this project: an upload or comment
 * date read from the catalogue.
 */
package org.schabi.newpipe.extractor.localization;

import java.time.OffsetDateTime;

public final class DateWrapper {
    private final OffsetDateTime date;

    public DateWrapper(OffsetDateTime date) {
        this.date = date;
    }

    public OffsetDateTime offsetDateTime() {
        return date;
    }
}
