/*
 * The games shelf: its heading and the games in display order.
 */
package com.talratia.jalriro.core.model

data class PromoGames(
    val title: String = "",
    val games: List<PromoGame>,
)
