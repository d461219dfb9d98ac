/*
 * Turns one chosen download option plus page metadata into a download request, filling a blank
 * title with a default and deriving a short quality label from the option's kind, height, title,
 * extension and bitrate.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.FormatKind

/**
 * Converts one resolved [DownloadOption] into a ready-to-enqueue [DownloadRequest].
 */
fun DownloadOption.toRequest(
  title: String,
  pageUrl: String?,
  thumbnail: String?,
  durationSec: Long,
  headers: Map<String, String> = emptyMap(),
): DownloadRequest = DownloadRequest(
  title = title.ifBlank { "video" },
  streamUrl = url,
  audioUrl = audioUrl,
  ext = ext,
  mimeType = mimeType,
  pageUrl = pageUrl,
  thumbnail = thumbnail,
  qualityLabel = when {
    kind == FormatKind.IMAGE -> null
    // A real pixel height reads best as the label (1080p); otherwise fall back to the tag in the
    // option title's parentheses, or to the extension/bitrate for non-video options.
    kind == FormatKind.VIDEO && height > 0 -> "${height}p"
    // Example: an option titled "Clip (HDR)" with height 0 gives "HDR"; with no '(' the result is
    // empty, and an empty tag or one over eight characters falls back to "Video".
    kind == FormatKind.VIDEO -> this.title.substringAfterLast('(', "").substringBefore(')')
      .takeIf { it.isNotBlank() && it.length <= 8 } ?: "Video"
    else -> "${ext.uppercase()}${if (bitrate > 0) " ${bitrate}K" else ""}"
  },
  estimatedSizeBytes = sizeBytes,
  audioSizeBytes = audioSizeBytes,
  durationSec = durationSec,
  headers = headers,
  protocol = protocol,
  extractAudio = extractAudio,
  images = images,
)
