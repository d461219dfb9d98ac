/*
 * Registers the extractor layer as Koin singletons, with one shared OkHttpClient (20-second
 * connect, 30-second read timeouts, redirects followed) that the other services draw from the
 * container. UniversalExtractor is the chain of the site readers and yt-dlp.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.ytdlp.DesktopYtDlpExtractor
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
        NewPipeMediaExtractor(http, lang, deviceCountry(this))
    }
    // Requests for MediaExtractor return the same NewPipeMediaExtractor singleton, not a second
    // instance.
    single<MediaExtractor> { get<NewPipeMediaExtractor>() }
    single { WebMediaFinder(get()) }
    single { SponsorBlockClient(get()) }
    single { HlsClient(get()) }
    single { StreamResolver(get(), get()) }
    single { DesktopYtDlpExtractor() }
    // The site readers answer only their own hosts; yt-dlp is the last resort for every page.
    single<UniversalExtractor> {
        ChainExtractor(
            listOf(
                FacebookReader(get()),
                BilibiliReader(get()),
                DailymotionReader(get(), get()),
                VimeoReader(get(), get()),
                get<DesktopYtDlpExtractor>(),
            ),
        )
    }
}
