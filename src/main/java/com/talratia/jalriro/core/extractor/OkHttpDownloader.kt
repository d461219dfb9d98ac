/*
 * Adapts NewPipeExtractor's Downloader to OkHttp: each extractor request becomes a blocking OkHttp
 * call, and the status, headers and fully read body text come back in the extractor's response
 * type.
 */
package com.talratia.jalriro.core.extractor

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.downloader.Request as NewPipeRequest
import org.schabi.newpipe.extractor.downloader.Response as NewPipeResponse

/**
 * OkHttp bridge used by NewPipeExtractor: forwards request headers, injects Firefox UA,
 * handles HTTP 429 as reCaptcha challenge and returns consistent response payload.
 */
class OkHttpDownloader(private val client: OkHttpClient) : Downloader() {

    companion object {
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
    }

    override fun execute(request: NewPipeRequest): NewPipeResponse {
        val body = request.dataToSend()?.toRequestBody()
        val builder = Request.Builder()
            .url(request.url())
            .method(request.httpMethod(), body)
            .header("User-Agent", USER_AGENT)

        // Headers the extractor supplies replace any header of the same name, including the
        // default User-Agent, and each of their values is added so multi-valued headers survive.
        request.headers().forEach { (headerName, values) ->
            builder.removeHeader(headerName)
            values.forEach { builder.addHeader(headerName, it) }
        }

        val response = client.newCall(builder.build()).execute()
        // use closes the response when the block returns or throws.
        response.use {
            // Status 429 is raised as ReCaptchaException rather than returned.
            if (it.code == 429) throw ReCaptchaException("reCaptcha Challenge requested", request.url())

            val bodyString = it.body.string()
            return NewPipeResponse(it.code, it.message, it.headers.toMultimap(), bodyString, it.request.url.toString())
        }
    }
}
