/*
 * A titled shelf of items on the music home, shown in the given style.
 */
package com.talratia.jalriro.core.model

data class MediaSection(
    val title: String,
    val items: List<MediaItem>,
    val style: SectionStyle = SectionStyle.ROW,
)
