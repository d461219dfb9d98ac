/*
 * A local HTTP server for the extractor tests: it answers each request by its path from a map the
 * test fills (404 for any other path), and a client whose interceptor sends every request to it,
 * keeping the path and query, as the site readers' fixed public hosts need.
 */
package com.talratia.jalriro.core.extractor

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okio.Buffer

class LocalSite : AutoCloseable {
    val routes = mutableMapOf<String, Pair<String, ByteArray>>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (type, body) = routes[request.url.encodedPath] ?: return MockResponse.Builder().code(404).build()
                return MockResponse.Builder().addHeader("Content-Type", type).body(Buffer().write(body)).build()
            }
        }
        start()
    }

    fun url(path: String) = server.url(path).toString()

    fun serve(path: String, type: String, body: String) { routes[path] = type to body.toByteArray() }

    /** A client whose requests all reach this server. */
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val here = server.url("/")
        val url = chain.request().url.newBuilder().scheme("http").host(here.host).port(here.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    override fun close() = server.close()
}
