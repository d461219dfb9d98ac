/*
 * Runs ffmpeg -version and puts the token after "version " on the first output line into
 * ffmpegState, then records yt-dlp's version. If ffmpeg fails to start or be read, ffmpegState
 * becomes null, but the yt-dlp lookup still runs.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.MutableState
import com.talratia.jalriro.core.common.Tools
import com.talratia.jalriro.core.ytdlp.DesktopYtDlpExtractor
import java.util.concurrent.TimeUnit

internal fun checkFfmpegVersion(
    ytdlp: DesktopYtDlpExtractor,
    ffmpegState: MutableState<String?>,
    ytVersionState: MutableState<String?>,
) {
    runCatching {
        val process = ProcessBuilder(Tools.ffmpeg, "-version")
            .redirectErrorStream(true)
            .start()
        try {
            val output = process.inputStream.bufferedReader().use { it.readLine() }
            process.waitFor(5, TimeUnit.SECONDS)
            // First line is expected to look like "ffmpeg version 6.1.2 Copyright ..."
            val version = output
                ?.substringAfter("version ")
                ?.substringBefore(' ')
            ffmpegState.value = version
        } finally {
            process.destroy()
        }
    }.onFailure {
        ffmpegState.value = null
    }
    // This call sits outside runCatching, so an exception here propagates to the caller.
    ytVersionState.value = ytdlp.version()
}
