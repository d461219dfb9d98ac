package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation routes for JalriRo.
 */

@Serializable
data class BrowserRoute(
    val url: String,
    val autoDownload: Boolean = false,
)
