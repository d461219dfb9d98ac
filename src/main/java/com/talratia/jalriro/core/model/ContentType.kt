/*
 * Sorts a saved download as video, audio, image or anything else, from its MIME type.
 */
package com.talratia.jalriro.core.model

enum class ContentType {
    VIDEO, AUDIO, IMAGE, OTHER;

    companion object {
        /** The kind named by the MIME type's top-level part; OTHER for anything else. */
        fun fromMime(mime: String?): ContentType = when {
            mime == null -> OTHER
            mime.startsWith("video/") -> VIDEO
            mime.startsWith("audio/") -> AUDIO
            mime.startsWith("image/") -> IMAGE
            else -> OTHER
        }
    }
}
