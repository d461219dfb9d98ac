/*
 * Resolves per-OS folders for app data, partial-download parts and finished downloads, choosing
 * the branch from os.name, which is read once when the object loads. data is computed lazily once
 * and created on disk. parts is rebuilt and created again on every read. downloads is recomputed
 * on each read but never created here.
 */
package com.talratia.jalriro.core.common

import java.io.File

/**
 * Desktop (Windows/macOS/Linux) storage locations. Everything here anchors on `user.home`/env vars.
 */
object DesktopDirs {
    private val os = System.getProperty("os.name").lowercase()
    /**
     * Both flags are substring tests on the lowercased name, and data checks Windows before macOS.
     */
    val isWindows = os.contains("win")
    val isMac = os.contains("mac")

    private val home = File(System.getProperty("user.home"))

    /** App-private data root: `%APPDATA%/N Downloader` on Windows,
     *  `~/Library/Application Support/N Downloader` on macOS, `$XDG_DATA_HOME/N Downloader`
     *  or `~/.local/share/N Downloader` on Linux. */
    val data: File by lazy {
        val base = when {
            isWindows -> System.getenv("APPDATA")?.let(::File) ?: File(home, "AppData/Roaming")
            isMac -> File(home, "Library/Application Support")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(home, ".local/share")
        }
        File(base, Branding.APP).apply { mkdirs() }
    }

    val parts: File get() = File(data, "parts").apply { mkdirs() }

    /**
     * `<Downloads>/N Downloader`, using the XDG downloads dir on Linux when it is set.
     */
    val downloads: File
        get() {
            val dl = xdgDownloads() ?: File(home, "Downloads")
            return File(dl, Branding.APP)
        }

    /** Linux XDG downloads dir from `~/.config/user-dirs.dirs`, if it exists. */
    private fun xdgDownloads(): File? {
        if (isWindows || isMac) return null
        val conf = File(home, ".config/user-dirs.dirs")
        if (!conf.isFile) return null
        val line = conf.readLines().firstOrNull { it.startsWith("XDG_DOWNLOAD_DIR=") } ?: return null
        // Only the first XDG_DOWNLOAD_DIR line is used. Quotes are trimmed and a literal $HOME is
        // replaced, so "$HOME/Dl" becomes <home>/Dl. A path that is not an existing directory
        // gives null, so the ~/Downloads fallback applies.
        val path = line.substringAfter('=').trim('"').replace("\$HOME", home.path)
        val dir = File(path)
        return dir.takeIf { it.isDirectory }
    }
}
