/*
 * Wraps several extractors as one, trying them in list order and returning the first usable page
 * or first non-null update result.
 */
package com.talratia.jalriro.core.extractor

class ChainExtractor(private val extractors: List<UniversalExtractor>) : UniversalExtractor {

    override val isReady: Boolean get() = extractors.any(UniversalExtractor::isReady)

    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? {
        for (e in extractors) {
            // A throwing extractor or a page without options falls through to the next one.
            val result = runCatching { e.extract(url, headers) }.getOrNull()
            if (result != null && result.options.isNotEmpty()) {
                return result
            }
        }
        return null
    }

    override suspend fun update(): String? {
        for (e in extractors) {
            val r = e.update()
            if (r != null) return r
        }
        return null
    }
}
