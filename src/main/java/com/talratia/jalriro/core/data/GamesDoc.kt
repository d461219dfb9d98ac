/*
 * Serializable list of game entries; a missing games field decodes as an empty list.
 */
package com.talratia.jalriro.core.data

import kotlinx.serialization.Serializable

@Serializable
internal data class GamesDoc(val games: List<GameDto> = emptyList())
