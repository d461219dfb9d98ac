/*
 * Serializable argument-free destination; being an object, every navigation uses the same
 * instance.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PlayerRoute
