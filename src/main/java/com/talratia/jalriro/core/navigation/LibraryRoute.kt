/*
 * Serializable, argument-free destination key whose single instance carries no data.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object LibraryRoute
