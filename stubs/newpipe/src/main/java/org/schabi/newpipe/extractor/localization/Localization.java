/*
 * Stand-in for NewPipe Extractor's Localization, written for this project: the user's language
 * and country; the stand-in names subtitle languages in it.
 */
package org.schabi.newpipe.extractor.localization;

import java.util.Locale;

public final class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    public Locale asLocale() {
        return new Locale(languageCode, countryCode == null ? "" : countryCode);
    }
}
