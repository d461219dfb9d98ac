/*
 * Argument-free serializable singleton route, so its type alone identifies the destination.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object DeletedHistoryRoute
