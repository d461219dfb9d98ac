/*
 * One visited page of the in-app browser.
 */
package com.talratia.jalriro.core.model

data class HistoryEntry(
    val id: Long,
    val title: String,
    val url: String,
    val visitedAt: Long,
)
