/*
 * What the player does when a video reaches its end; stored by name.
 */
package com.talratia.jalriro.core.model

enum class VideoEndMode { REPEAT_ONE }
