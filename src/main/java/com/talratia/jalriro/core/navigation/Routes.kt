/*
 * Takes the four lowest Long values, each one apart, as fixed gallery ids.
 */
package com.talratia.jalriro.core.navigation

// Sentinel gallery ids for the type-filtered views.
const val GALLERY_ALL: Long = Long.MIN_VALUE
const val GALLERY_PHOTOS: Long = Long.MIN_VALUE + 1
const val GALLERY_VIDEOS: Long = Long.MIN_VALUE + 2
const val GALLERY_AUDIOS: Long = Long.MIN_VALUE + 3
