/*
 * Serializable destination key carrying one platform string, compared by value.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable data class HowToRoute(val platform: String)
