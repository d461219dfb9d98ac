/*
 * One game of the games shelf: ids, name, artwork, short texts and the store page it opens, which
 * defaults to the Play Store page of its package.
 */
package com.talratia.jalriro.core.model

data class PromoGame(
    val id: String,
    val name: String,
    val packageName: String,
    val iconUrl: String,
    val bannerUrl: String? = null,
    val tagline: String = "",
    val genre: String = "",
    val url: String = "https://play.google.com/store/apps/details?id=$packageName",
)
