/*
 * Sorts a listed item as a single video, a channel or a playlist, which decides how it opens and
 * which metadata line it shows.
 */
package com.talratia.jalriro.core.model

enum class ItemKind { VIDEO, CHANNEL, PLAYLIST }
