/*
 * Keeps the download sheet's current target in a state flow that observers collect; opening sets a
 * target and dismissing clears it to null.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.model.MediaItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds what the download sheet currently shows. [target] is null while the sheet is closed.
 */
class DownloadSheetController {
  /**
   * Only this class writes the target; callers see the read-only view.
   */
  private val _target = MutableStateFlow<SheetTarget?>(null)
  val target: StateFlow<SheetTarget?> = _target

  /** Open the sheet for a page [url]. Optional [preview] is an already-known item for it. */
  fun open(url: String, preview: MediaItem? = null) {
    // Each open replaces any earlier target rather than stacking it.
    _target.value = SheetTarget.Page(url, preview)
  }

  /** Open the sheet on an already-detected [item]. */
  fun open(item: MediaItem) = open(item.url, item)

  /** Open the sheet on an explicit [target]. */
  fun openDirect(target: SheetTarget) {
    _target.value = target
  }

  fun dismiss() {
    _target.value = null
  }
}
