/*
 * Whether the window follows the system's light/dark setting or forces one; stored by name.
 */
package com.talratia.jalriro.core.model

enum class ThemeMode { SYSTEM, LIGHT, DARK }
