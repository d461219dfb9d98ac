/*
 * Turns a pasted link into the state shown by the download sheet. resolve asks the repository what
 * kind of link it is. Video links are filled from the repository's details. Other links go through
 * loadWebPage, which tries site readers, then the page finder with the stream resolver, then the
 * universal extractor, and returns at the first step that yields options. Every path returns a
 * SheetUi with loading false, and failures become an error message, except cancellation.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.extractor.BilibiliReader
import com.talratia.jalriro.core.extractor.DailymotionReader
import com.talratia.jalriro.core.extractor.FacebookReader
import com.talratia.jalriro.core.extractor.StreamResolver
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.extractor.VimeoReader
import com.talratia.jalriro.core.extractor.WebMediaFinder
import com.talratia.jalriro.core.model.ItemKind
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own, so each resolve call runs the whole chain again with the four
 * injected collaborators.
 */
class LinkResolver(
    private val media: MediaRepository,
    private val web: WebMediaFinder,
    private val resolver: StreamResolver,
    private val universal: UniversalExtractor,
) {
    /**
     * Any exception from linkKind, details or loadWebPage lands in getOrElse, so callers always
     * get a SheetUi back. return@runCatching leaves only the lambda, carrying the web-page result
     * out.
     */
    suspend fun resolve(url: String): SheetUi = runCatching {
        // Non-video links go through the web page reader; video links use the
        // repository's details.
        if (media.linkKind(url) != ItemKind.VIDEO) return@runCatching loadWebPage(url)
        val d = media.details(url)
        // Live items keep their options but carry an error. Summarizing is offered only for
        // non-live items longer than one second, so a duration of 0 or 1 turns it off.
        SheetUi(
            loading = false,
            title = d.item.title,
            thumbnail = d.item.thumbnail,
            durationSec = d.item.durationSec,
            pageUrl = d.item.url,
            options = d.options,
            isLive = d.item.isLive,
            error = if (d.item.isLive) "Live streams can't be downloaded until they end." else null,
            cuttable = !d.item.isLive && d.item.durationSec > 1,
        )
    }.getOrElse {
        // runCatching catches everything, so cancellation is rethrown here to let the coroutine
        // stop instead of being shown as an error.
        if (it is CancellationException) throw it
        // An exception without a message falls back to a generic text, and the URL is kept so the
        // sheet still knows its source.
        SheetUi(loading = false, error = it.message ?: "Couldn't load formats", pageUrl = url)
    }

    // Reads a non-video link: Facebook, Bilibili, Dailymotion and Vimeo go to
    // the universal extractor first, other pages through the page finder and
    // the stream resolver, with the universal extractor as the last resort.
    private suspend fun loadWebPage(url: String): SheetUi {
        val started = System.currentTimeMillis()
        // Logs the milliseconds elapsed since entry under the SheetTiming tag. A count of -1 in a
        // stage label means that step returned null.
        fun timing(stage: String) =
            QtLog.i("SheetTiming", "$stage at ${System.currentTimeMillis() - started} ms")

        // Facebook goes straight to the universal extractor.
        if (FacebookReader.isFacebook(url)) {
            val fb = universal.extract(url)
            timing("facebook (${fb?.options?.size ?: -1} options)")
            // A null or empty result does not stop here, so Facebook links go on to the page
            // finder. A missing duration becomes -1.
            if (fb != null && fb.options.isNotEmpty()) return SheetUi(
                loading = false,
                title = fb.title,
                thumbnail = fb.thumbnail,
                options = fb.options,
                headers = fb.headers,
                durationSec = fb.durationSec?.toLong() ?: -1,
                pageUrl = url,
            )
        }
        // These sites are read by the universal extractor before the page finder.
        if (BilibiliReader.isBilibili(url) ||
            DailymotionReader.videoId(url) != null ||
            VimeoReader.videoId(url) != null
        ) {
            val page = universal.extract(url)
            timing("site reader (${page?.options?.size ?: -1} options)")
            if (page != null && page.options.isNotEmpty()) return SheetUi(
                loading = false,
                title = page.title, thumbnail = page.thumbnail,
                options = page.options, headers = page.headers,
                durationSec = page.durationSec?.toLong() ?: -1, pageUrl = url,
            )
        }

        val page = web.find(url)
        // A removed or private page can't be downloaded.
        if (page?.gone == true) return SheetUi(
            loading = false,
            title = page.title,
            error = "This video was removed or is private. It can't be downloaded.",
            pageUrl = url,
            gone = true,
        )
        // Photo posts offer their photos (and music) as options.
        if (page != null && page.photos.isNotEmpty()) {
            return SheetUi(
                loading = false,
                title = page.title.orEmpty(),
                thumbnail = page.thumbnail ?: page.photos.first(),
                options = photoPostOptions(page.photos, page.music),
                headers = page.headers,
                items = true,
                pageUrl = url,
            )
        }
        timing("page read (${page?.candidates?.size ?: -1} candidates)")

        // Without candidates there is nothing to resolve; the report says why.
        val r = if (page == null || page.candidates.isEmpty()) {
            // The one-entry report tells a page that failed to load apart from a page with no
            // video candidates.
            StreamResolver.Result(emptyList(), listOf("page: ${if (page == null) "couldn't load" else "no video data"}"))
        } else resolver.resolveWithReport(page.candidates, page.headers, page.durationSec)
        timing("resolved (${r.options.size} options)")
        // The page null check gives the smart cast. Options can only be non-empty when the
        // resolver ran on a loaded page.
        if (r.options.isNotEmpty() && page != null) return SheetUi(
            loading = false,
            title = page.title,
            thumbnail = page.thumbnail,
            options = r.options,
            headers = page.headers,
            durationSec = page.durationSec?.toLong() ?: -1,
            pageUrl = url,
            report = r.report,
        )

        // Reached whenever the resolver gave no options, including when the page failed to load.
        val fallback = universal.extract(url)
        timing("yt-dlp (${fallback?.options?.size ?: -1} options)")
        val finalReport = r.report + "yt-dlp → " + (fallback?.let { "${it.options.size} formats" } ?: "no result")
        if (fallback != null && fallback.options.isNotEmpty()) return SheetUi(
            loading = false,
            title = fallback.title,
            thumbnail = fallback.thumbnail,
            options = fallback.options,
            headers = fallback.headers,
            durationSec = fallback.durationSec?.toLong() ?: -1,
            pageUrl = url,
            report = finalReport,
        )
        // The title falls back to an empty string when the page never loaded, and the report field
        // keeps every stage's outcome.
        return SheetUi(
            loading = false,
            title = page?.title.orEmpty(),
            thumbnail = page?.thumbnail,
            error = "No video found. Try opening the page in the browser and play the video.",
            pageUrl = url,
            report = finalReport,
        )
    }
}
