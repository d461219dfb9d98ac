/*
 * The accent colours a user can pick; each has a colour spec in the design system. Stored by name.
 */
package com.talratia.jalriro.core.model

enum class ThemeAccent { MINT, OCEAN, VIOLET, SUNSET, ROSE, LIME, GOLD }
