/*
 * Declares the extraction contract, along with a readiness flag and a suspending update call that
 * returns an optional string.
 */
package com.talratia.jalriro.core.extractor

/**
 * Resolves any page URL to the streams that download it.
 */
interface UniversalExtractor {
    suspend fun extract(url: String, headers: Map<String, String> = emptyMap()): ExtractedPage?

    /** True when the extractor is ready to extract. */
    val isReady: Boolean

    suspend fun update(): String?
}
