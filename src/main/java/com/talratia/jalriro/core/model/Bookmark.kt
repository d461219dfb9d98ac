package com.talratia.jalriro.core.model

/** A saved link with its title and creation time. */
data class Bookmark(
    val id: Long = 0,
    val title: String,
    val url: String,
    val createdAt: Long = System.currentTimeMillis(),
)
