/*
 * Each site reader on pages the test makes, its requests sent to the local site by the client's
 * interceptor: a good page gives options, a bad one none. A page's stream list, read and resolved
 * as the sheet joins them, gives an entry flagged HLS as a playlist, whatever its address.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Each test serves made-up pages on the local site, reads a good page through a reader, then swaps
 * or adds a route and checks that a page without usable streams gives null.
 */
class SiteReadersTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which close()
     * shuts after it.
     */
    private val site = LocalSite()
    /**
     * The resolver and its HLS client share the site's client, so playlist and file requests also
     * reach the local server.
     */
    private val resolver = StreamResolver(site.client, HlsClient(site.client))

    @AfterEach
    fun close() = site.close()

    /**
     * Pairs keep option order, so the expected lists below fix audio before video; a null page
     * fails here through the !!.
     */
    private fun kinds(page: ExtractedPage?) = page!!.options.map { it.kind to it.height }

    @Test
    fun facebook() = runBlocking {
        val reader = FacebookReader(site.client)
        // The interceptor keeps the path, so the reader's request for the facebook.com reel lands
        // on this route.
        site.serve("/reel/1234567", "text/html", """<meta property="og:title" content="Beach day | Facebook">
            {"representations":[{"mime_type":"video/mp4","codecs":"avc1.64001f","width":1280,"height":720,
            "base_url":"https://video.fbcdn.net/v.mp4","bandwidth":900000},{"mime_type":"audio/mp4",
            "codecs":"mp4a.40.5","base_url":"https://video.fbcdn.net/a.mp4","bandwidth":64000}],"video_id":"1234567"}""")
        val page = reader.extract("https://www.facebook.com/reel/1234567", emptyMap())
        assertEquals(listOf(FormatKind.AUDIO to 0, FormatKind.VIDEO to 720), kinds(page))
        // The " | Facebook" suffix of og:title is dropped from the page title.
        assertEquals("Beach day", page!!.title)
        site.serve("/reel/7654321", "text/html", "<html><title>Log in</title></html>")
        // A login page with no representations gives null.
        assertNull(reader.extract("https://www.facebook.com/reel/7654321", emptyMap()))
    }

    @Test
    fun bilibili() = runBlocking {
        val reader = BilibiliReader(site.client)
        // Routes match the encoded path only, so whatever query the reader adds to these three API
        // calls does not matter.
        site.serve("/x/frontend/finger/spi", "application/json", """{"code":0,"data":{"b_3":"B3"}}""")
        site.serve("/x/web-interface/view", "application/json",
            """{"code":0,"data":{"title":"Clip","pic":"http://i0.hdslb.com/p.jpg","cid":5,"duration":10}}""")
        site.serve("/x/player/playurl", "application/json", """{"code":0,"data":{"dash":{
            "audio":[{"codecs":"mp4a.40.2","baseUrl":"https://up.bilivideo.com/a.m4s","bandwidth":128000}],
            "video":[{"codecs":"avc1.640028","baseUrl":"https://up.bilivideo.com/v.m4s","bandwidth":1000000,"width":1920,"height":1080}]}}}""")
        val page = reader.extract("https://www.bilibili.com/video/BV1xx411c7mD", emptyMap())
        assertEquals(listOf(FormatKind.AUDIO to 0, FormatKind.VIDEO to 1080), kinds(page))
        // The http thumbnail address comes back as https.
        assertEquals("https://i0.hdslb.com/p.jpg", page!!.thumbnail)
        // Serving the same path again replaces the route, so the second read gets an error code
        // and gives null.
        site.serve("/x/player/playurl", "application/json", """{"code":-404,"message":"not found"}""")
        assertNull(reader.extract("https://www.bilibili.com/video/BV1xx411c7mD", emptyMap()))
    }

    @Test
    fun dailymotion() = runBlocking {
        val reader = DailymotionReader(site.client, resolver)
        site.serve("/player/metadata/video/x8abcd1", "application/json", """{"title":"Goal","duration":12,
            "qualities":{"auto":[{"type":"application/x-mpegURL","url":"https://www.dailymotion.com/cdn/x8abcd1.m3u8"}]}}""")
        // One variant at 640x360; its relative low.m3u8 is fetched as /cdn/low.m3u8.
        site.serve("/cdn/x8abcd1.m3u8", "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n")
        site.serve("/cdn/low.m3u8", "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\ns0.ts\n#EXTINF:6,\ns1.ts\n#EXT-X-ENDLIST\n")
        val option = reader.extract("https://www.dailymotion.com/video/x8abcd1", emptyMap())!!.options.single()
        assertEquals(StreamProtocol.HLS to 360, option.protocol to option.height)
        // 1,200,000 equals 800000 bits/s × 12 s / 8; the metadata duration and the two 6 s
        // segments both give 12 s.
        assertEquals(1_200_000L, option.sizeBytes)
        site.serve("/player/metadata/video/x8abcd2", "application/json", """{"error":{"code":"DM007"}}""")
        assertNull(reader.extract("https://www.dailymotion.com/video/x8abcd2", emptyMap()))
    }

    @Test
    fun vimeo() = runBlocking {
        val reader = VimeoReader(site.client, resolver)
        site.serve("/video/123456789/config", "application/json", """{"video":{"title":"Ride","duration":10},
            "request":{"files":{"progressive":[{"url":"https://vod.vimeocdn.com/v360.mp4","height":360}]}}}""")
        // The expected size below, 10, is this body's length.
        site.serve("/v360.mp4", "video/mp4", "0123456789")
        val option = reader.extract("https://vimeo.com/123456789", emptyMap())!!.options.single()
        // The option keeps the vimeocdn address: only the request is rewritten to the local host,
        // not the URL the reader reports.
        assertEquals(Triple(360, 10L, "https://vod.vimeocdn.com/v360.mp4"), Triple(option.height, option.sizeBytes, option.url))
        // A config with no request files gives no page.
        site.serve("/video/987654321/config", "application/json", """{"video":{"title":"Gone"}}""")
        assertNull(reader.extract("https://vimeo.com/987654321", emptyMap()))
    }

    @Test
    fun `a stream list entry flagged hls is resolved as a playlist`() = runBlocking {
        // The page's stream list has one mp4 entry whose address is an API call, not a media file.
        site.serve("/watch", "text/html", """<script>var f = {"mediaDefinitions":[{"format":"mp4",
            "videoUrl":"https://cdn.example.com/get_media?id=7","quality":[]}]};</script>""")
        // That call answers with an entry flagged hls and a quality given as the string "720".
        site.serve("/get_media", "application/json", """[{"format":"hls","videoUrl":"https://cdn.example.com/stream?id=7","quality":"720"}]""")
        site.serve("/stream", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\ns0.ts\n#EXT-X-ENDLIST\n")
        val page = WebMediaFinder(site.client).find("https://www.example.com/watch")!!
        val option = resolver.resolve(page.candidates, page.headers).single()
        // The stream address has no .m3u8 ending, so HLS here comes from the flag, and 720 from
        // the quality string.
        assertEquals(Triple(StreamProtocol.HLS, 720, "https://cdn.example.com/stream?id=7"), Triple(option.protocol, option.height, option.url))
    }
}
