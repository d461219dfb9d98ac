/*
 * Stand-in for NewPipe Extractor's ContentCountry, written for this project: the country whose
 * content the user asks for, kept by NewPipe.setupLocalization.
 */
package org.schabi.newpipe.extractor.localization;

public final class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }
}
