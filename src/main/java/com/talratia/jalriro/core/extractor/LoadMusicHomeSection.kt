/*
 * Builds a horizontal row of up to twelve items by running a search with the section title as the
 * query.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.MediaSection
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.model.SectionStyle

internal suspend fun NewPipeMediaExtractor.loadMusicHomeSection(
    title: String,
    filter: SearchFilter,
): MediaSection? = runCatching {
    // Any exception from the search is caught by runCatching, so the caller gets null instead.
    val page = search(title, filter)
    MediaSection(title = title, items = page.items.take(12), style = SectionStyle.ROW)
}.getOrNull()
