/*
 * Declares a serializable navigation destination that carries no arguments.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/**
 * As a data object, every navigation uses this one instance.
 */
@Serializable data object GalleryRoute
