/*
 * Serializable route carrying one Long id that travels with the destination.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class BulkJobRoute(val id: Long)
