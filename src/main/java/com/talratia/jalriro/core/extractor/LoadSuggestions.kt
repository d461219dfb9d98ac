/*
 * Returns autocomplete suggestions from yt's suggestion extractor, and makes no request for blank
 * or whitespace-only queries.
 */
package com.talratia.jalriro.core.extractor

internal suspend fun NewPipeMediaExtractor.loadSuggestions(query: String): List<String> =
    if (query.isBlank()) {
        emptyList()
    } else {
        yt.suggestionExtractor.suggestionList(query)
    }
