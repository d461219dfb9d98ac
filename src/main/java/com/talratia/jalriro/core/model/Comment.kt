/*
 * One comment under a video: author, avatar, plain text, like count, the display time, the number
 * of replies and the opaque token that loads them (null when there are none).
 */
package com.talratia.jalriro.core.model

data class Comment(
    val author: String,
    val avatar: String?,
    val text: String,
    val likes: Int,
    val time: String?,
    val replies: Int,
    val replyPage: Any?,
)
