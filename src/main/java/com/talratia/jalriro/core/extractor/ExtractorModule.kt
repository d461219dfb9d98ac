/*
 * Registers the extractor layer as Koin singletons, with one shared OkHttpClient (20-second
 * connect, 30-second read timeouts, redirects followed) that the other services draw from the
 * container.
 */
package com.talratia.jalriro.core.extractor

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.dsl.module

val extractorModule = module {
    single {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
    single {
        val http = get<OkHttpClient>()
        // A blank default-locale language falls back to "en".
        val lang = Locale.getDefault().language.ifBlank { "en" }
        NewPipeMediaExtractor(http, lang, deviceCountry())
    }
    // Requests for MediaExtractor return the same NewPipeMediaExtractor singleton, not a second
    // instance.
    single<MediaExtractor> { get<NewPipeMediaExtractor>() }
    single { WebMediaFinder(get()) }
    single { SponsorBlockClient(get()) }
    single { HlsClient(get()) }
    single { StreamResolver(get(), get()) }
}
