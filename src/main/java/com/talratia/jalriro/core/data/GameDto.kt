/*
 * Describes one serialized game entry: id, name, package and icon are required, while any other
 * field missing from the input decodes to its declared default.
 */
package com.talratia.jalriro.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GameDto(
    val id: String,
    val name: String,
    @SerialName("package") val packageName: String,
    val icon: String,
    val banner: String? = null,
    val tagline: String = "",
    val genre: String = "",
    val url: String? = null,
    val enabled: Boolean = true,
)
