/*
 * Serializable navigation route; its single url argument has no default and must be supplied.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable data class ChannelRoute(val url: String)
