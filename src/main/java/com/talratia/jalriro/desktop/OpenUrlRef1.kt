/*
 * Captures a media repository, navigation controller and download sheet controller so a (String)
 * -> Unit caller can pass each URL, unchanged, to openUrl.
 */
package com.talratia.jalriro.desktop

import androidx.navigation.NavHostController
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController

internal class OpenUrlRef1(
    private val media: MediaRepository,
    private val nav: NavHostController,
    private val sheet: DownloadSheetController,
) : (String) -> Unit {
  override fun invoke(url: String) {
    openUrl(media, nav, sheet, url)
  }
}
