/*
 * Lists the batch quality presets; a null height means audio only, and BEST carries the largest
 * Int so no real height exceeds it.
 */
package com.talratia.jalriro.core.downloadsheet

/** Quality choices for a batch download, each with a label, a short hint and a target video height. */
enum class BatchQuality(val label: String, val hint: String, val height: Int?) {
  AUDIO("Music (M4A)", "Audio only, smallest", null),
  P360("Fast (360p)", "Small files", 360),
  P720("High quality (720p)", "Recommended", 720),
  P1080("Full HD (1080p)", "Large files", 1080),
  BEST("Best available", "Up to 4K", Int.MAX_VALUE),
}
