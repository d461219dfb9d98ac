/*
 * A tiny HTTP server on 127.0.0.1 for the download tests: serves byte arrays by path, answers a
 * Range request with 206 and Content-Range, counts the body bytes it sends, and sends the paths in
 * [slow] at a crawl so a test can pause a download part-way.
 */
package com.talratia.jalriro.core.download

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class LocalSite : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    val slow: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val sent = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { serve(it) }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun serve(ex: HttpExchange): Unit = ex.use {
        val body = files[ex.requestURI.path] ?: return ex.sendResponseHeaders(404, -1)
        val ext = ex.requestURI.path.substringAfterLast('.')
        ex.responseHeaders.add("Content-Type", types[ext] ?: "application/octet-stream")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", "${body.size}")
            return ex.sendResponseHeaders(200, -1)
        }
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        val from = range?.get(0)?.toLongOrNull() ?: 0L
        val to = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
        try {
            var pos = from.toInt()
            while (pos <= to) {
                val n = minOf(64 * 1024, (to - pos + 1).toInt())
                ex.responseBody.write(body, pos, n)
                pos += n
                sent.addAndGet(n.toLong())
                if (ex.requestURI.path in slow) Thread.sleep(40)
            }
        } catch (_: java.io.IOException) {
            // the client went away (a paused download)
        }
    }

    override fun close() = server.stop(0)

    private val types = mapOf("html" to "text/html", "mp4" to "video/mp4", "m4a" to "audio/mp4",
        "m3u8" to "application/vnd.apple.mpegurl", "ts" to "video/mp2t")
}
