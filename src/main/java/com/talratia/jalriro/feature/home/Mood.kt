/*
 * A mood's label plus its shelf entries, each made of two strings and a ShelfStyle.
 */
package com.talratia.jalriro.feature.home

data class Mood(val label: String, val shelves: List<Triple<String, String, ShelfStyle>>)
