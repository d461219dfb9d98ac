/*
 * Holds caption styling and round-trips it through a pipe-separated string; decode reads each
 * field by its position, so the field order in encode must match decode's indices.
 */
package com.talratia.jalriro.core.model

/** User caption-styling preferences. */
data class CaptionStyle(
    val size: Float = 1f,                       // text scale multiplier
    val textColor: Long = 0xFFFFFFFFL,          // ARGB
    val bold: Boolean = false,
    val outline: Boolean = false,
    val background: CaptionBackground = CaptionBackground.BOX,
    val backgroundColor: Long = 0xFF000000L,    // ARGB
    val backgroundOpacity: Float = 0.6f,
    val position: Float = 1f,
) {
    /**
     * Joins the eight fields in a fixed order; the defaults give
     * 1.0|4294967295|false|false|BOX|4278190080|0.6|1.0.
     */
    fun encode(): String = listOf(
        size, textColor, bold, outline, background.name, backgroundColor, backgroundOpacity, position,
    ).joinToString("|")

    companion object {
        /** Parses a string made by [encode]; missing or invalid fields fall back to the defaults. */
        fun decode(s: String?): CaptionStyle {
            if (s == null) return CaptionStyle()
            // A shorter string leaves its trailing fields at their defaults, because getOrNull
            // returns null past the end.
            val p = s.split('|')
            val d = CaptionStyle()
            // Booleans must be exactly true or false, and an unknown background name is caught
            // rather than thrown.
            return CaptionStyle(
                size = p.getOrNull(0)?.toFloatOrNull() ?: d.size,
                textColor = p.getOrNull(1)?.toLongOrNull() ?: d.textColor,
                bold = p.getOrNull(2)?.toBooleanStrictOrNull() ?: d.bold,
                outline = p.getOrNull(3)?.toBooleanStrictOrNull() ?: d.outline,
                background = p.getOrNull(4)?.let { runCatching { CaptionBackground.valueOf(it) }.getOrNull() } ?: d.background,
                backgroundColor = p.getOrNull(5)?.toLongOrNull() ?: d.backgroundColor,
                backgroundOpacity = p.getOrNull(6)?.toFloatOrNull() ?: d.backgroundOpacity,
                position = p.getOrNull(7)?.toFloatOrNull() ?: d.position,
            )
        }
    }
}
