/*
 * Stand-in for NewPipe Extractor's SuggestionExtractor, written for this project: search-box
 * suggestions, the catalogue titles that start with the typed text.
 */
package org.schabi.newpipe.extractor.suggestion;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class SuggestionExtractor {
    private final StreamingService service;

    public SuggestionExtractor(StreamingService service) {
        this.service = service;
    }

    public List<String> suggestionList(String query) throws IOException, ExtractionException {
        return Catalogue.of(service).suggestions(query);
    }
}
