/*
 * Keeps one navigation controller so a (MediaItem) -> Unit caller can hand each item straight to
 * openItem.
 */
package com.talratia.jalriro.desktop

import androidx.navigation.NavHostController
import com.talratia.jalriro.core.model.MediaItem

internal class OpenItemRef1(
    private val nav: NavHostController,
) : (MediaItem) -> Unit {
  override fun invoke(item: MediaItem) {
    openItem(nav, item)
  }
}
