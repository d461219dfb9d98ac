/*
 * Maps a raw error message to a short user-facing string by testing substrings in a fixed order,
 * so the first matching rule wins.
 */
package com.talratia.jalriro.core.common

/** Human error strings for the library list — never raw exceptions. */
object DownloadErrors {
    fun friendly(raw: String?): String {
        val e = raw.orEmpty()
        return when {
            // Null and blank input both end up here.
            e.isBlank() -> "Download failed"
            e.contains("ENOSPC") || e.contains("No space") -> "Not enough storage"
            e.contains("ENAMETOOLONG") || e.contains("File name too long") ->
                "Name too long. Tap retry"
            e.contains("Link expired") || e.contains("HTTP 403") || e.contains("HTTP 410") ->
                "Link expired. Tap retry"
            // Only this check ignores case, and it runs before the 404 check: "HTTP 404 Login
            // required" yields the sign-in text.
            e.lowercase().contains("login") -> "Needs sign-in on this site"
            e.contains("HTTP 404") || e.contains("File not found") -> "Video was removed"
            e.contains("No internet") || e.contains("UnknownHost") ||
                e.contains("Unable to resolve host") -> "No internet connection"
            e.contains("timed out") || e.contains("Timeout") -> "Connection timed out. Tap retry"
            e.contains("can't be saved") || e.contains("Unsupported") ->
                "Format not supported. Tap retry"
            e.contains("DRM") -> "Protected video (DRM)"
            e.contains("Live") -> "Live streams can't be downloaded"
            // A message that matches none of the rules is shown as-is if it is at most 40
            // characters and has no slash or colon, such as "Cancelled". Longer or path-like text
            // becomes the generic retry message.
            e.contains("Could not save") || e.contains("EACCES") || e.contains("ENOENT") ->
                "Couldn't save the file. Tap retry"
            else -> if (e.length <= 40 && !e.contains('/') && !e.contains(':')) e
            else "Download failed. Tap retry"
        }
    }
}
