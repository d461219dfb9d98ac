/*
 * Locates ffmpeg, ffprobe and yt-dlp, searching in order: the app's resources, then the data bin folder,
 * then PATH. If none has an executable file, it falls back to the bare name.
 */
package com.talratia.jalriro.core.common

import java.io.File

/** Paths of the helper binaries the app runs. */
object Tools {
    /** Resolve a helper binary by name. */
    private fun find(name: String): String {
        // On Windows the name gains ".exe", for example "ffmpeg.exe".
        val exe = if (DesktopDirs.isWindows) "$name.exe" else name
        // 1. Bundled with the app resources.
        System
            .getProperty("compose.application.resources.dir")
            ?.let { File(it, exe) }
            ?.takeIf { it.canExecute() }
            ?.let { return it.path }
        // 2. In <data>/bin.
        File(DesktopDirs.data, "bin/$exe").takeIf { it.canExecute() }?.let { return it.path }
        // 3. The system PATH.
        (System.getenv("PATH") ?: "")
            .split(File.pathSeparator)
            .map { File(it, exe) }
            .firstOrNull { it.canExecute() }
            ?.let { return it.path }
        // Otherwise the bare executable name.
        return exe
    }

    /**
     * The search runs on first use and its result is kept, so a binary installed later is not
     * picked up in the same process.
     */
    val ffmpeg: String by lazy { find("ffmpeg") }
    val ffprobe: String by lazy { find("ffprobe") }
    val ytdlp: String by lazy { find("yt-dlp") }
}
