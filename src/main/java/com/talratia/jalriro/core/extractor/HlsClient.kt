/*
 * Loads HLS playlists over OkHttp. load fetches on the IO dispatcher, throws IOException for
 * failed responses or non-playlist bodies, and parses the rest. loadMedia repeats load through
 * highest-bandwidth variants until a Media playlist arrives, sending the same headers on each hop.
 */
package com.talratia.jalriro.core.extractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Minimal HLS playlist loader.
 */
class HlsClient(private val client: OkHttpClient) {

    /**
     * Fetches [url] and parses it. A Master is returned as-is (never
     * auto-collapsed into one of its variants here).
     */
    suspend fun load(url: String, headers: Map<String, String>): HlsPlaylist =
        withContext(Dispatchers.IO) {
            val req = okhttp3.Request.Builder().url(url).apply {
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                val body = resp.body.string()
                if (!HlsParser.isPlaylist(body)) throw java.io.IOException("Not an HLS playlist")
                // Passes the URL of the final response, after any redirects, rather than the one
                // requested.
                HlsParser.parse(body, resp.request.url.toString())
            }
        }

    /**
     * Resolves [url] down to a Media playlist: a Media playlist is returned
     * directly; a Master collapses to its highest-bandwidth variant
     * (recursively).
     */
    suspend fun loadMedia(url: String, headers: Map<String, String>): HlsPlaylist.Media =
        when (val pl = load(url, headers)) {
            is HlsPlaylist.Media -> pl
            is HlsPlaylist.Master -> {
                // Ties keep the first variant, and an empty variant list makes maxBy throw
                // NoSuchElementException. For example, variants at 800000 and 2400000 pick the
                // 2400000 one.
                val top = pl.variants.maxBy { it.bandwidth }
                loadMedia(top.url, headers)
            }
        }
}
