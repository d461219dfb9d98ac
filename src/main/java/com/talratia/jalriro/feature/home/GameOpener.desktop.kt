/*
 * Gives desktop screens a callback that opens a promo game's store URL through the platform URI
 * handler.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler

import com.talratia.jalriro.core.model.PromoGame

@Composable
fun rememberGameOpener(): (PromoGame) -> Unit {
    val uriHandler = LocalUriHandler.current
    // runCatching discards any failure to open the URL.
    return remember(uriHandler) {
        { game -> runCatching { uriHandler.openUri(game.url) } }
    }
}
