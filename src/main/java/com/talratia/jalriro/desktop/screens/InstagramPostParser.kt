/*
 * Picks an InstagramPost, preferring API JSON over embed HTML.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.extractor.InstagramPost
import com.talratia.jalriro.core.extractor.InstagramReader

/** يقرأ المنشور من JSON الواجهة أولاً، ثم من HTML التضمين إن لم ينجح الأول. */
internal suspend fun parseInstagramPost(apiJson: String?, embedHtml: String?): InstagramPost? {
    // A null parseApi result falls through to the embed fallback.
    apiJson?.let { InstagramReader.parseApi(it)?.let { post -> return post } }
    // Null if both sources fail.
    return embedHtml?.let { InstagramReader.parseEmbed(it) }
}
