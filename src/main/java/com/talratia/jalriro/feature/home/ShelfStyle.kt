/*
 * The layouts a music shelf can use to show its items.
 */
package com.talratia.jalriro.feature.home

enum class ShelfStyle { SPEED_DIAL, QUICK_PICKS, SONGS, ARTISTS, PLAYLISTS }
