/*
 * Immutable snapshot of a browsed page's state and the media found on it; the defaults describe a
 * page that is still loading with nothing detected.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.extractor.PageMedia

data class DesktopBrowserUi(
    val url: String = "",
    val title: String = "",
    val loading: Boolean = true,
    val canGoBack: Boolean = false,
    val mainVideo: DesktopPageVideo? = null,
    val pagePhotos: List<String> = emptyList(),
    val cdnStreams: List<DesktopCdnStream> = emptyList(),
    val pageMedia: PageMedia? = null,
    val ogImage: String? = null,
    /** A page the site tried to open in a new window, while the engine shows it. */
    val popupUrl: String? = null,
    /** True once the page has been scanned after loading. */
    val pageReady: Boolean = false,
)
