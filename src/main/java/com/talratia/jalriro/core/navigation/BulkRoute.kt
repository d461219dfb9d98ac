/*
 * Serializable navigation route carrying text and name; both have defaults, so either can be
 * omitted.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class BulkRoute(val text: String = "", val name: String = "")
