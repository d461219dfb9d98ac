/*
 * Lists caption background modes, stored by name in encoded caption styles.
 */
package com.talratia.jalriro.core.model

enum class CaptionBackground { NONE, BOX, GRADIENT }
