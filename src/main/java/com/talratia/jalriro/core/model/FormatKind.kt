/*
 * Sorts each media format as audio, video or image.
 */
package com.talratia.jalriro.core.model

enum class FormatKind { AUDIO, VIDEO, IMAGE }
