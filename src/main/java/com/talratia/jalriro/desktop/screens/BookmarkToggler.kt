/*
 * Toggles the current page's bookmark in BrowserRepository using ui's latest value.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.State
import com.talratia.jalriro.core.data.BrowserRepository

/** يُضيف/يُزيل إشارة الصفحة الحالية؛ العنوان الفارغ يُستبدل بالرابط، والرابط الفارغ برابط البداية. */
internal suspend fun toggleBookmark(
    browserRepo: BrowserRepository,
    ui: State<DesktopBrowserUi>,
    startUrl: String,
) {
    // A blank title takes the raw url, which may itself be blank; startUrl only replaces the url.
    browserRepo.toggleBookmark(
        ui.value.title.ifBlank { ui.value.url },
        ui.value.url.ifBlank { startUrl },
    )
}
