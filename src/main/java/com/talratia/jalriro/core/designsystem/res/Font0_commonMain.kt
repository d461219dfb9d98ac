/*
 * Declares five weights of the jakarta font as lazily created FontResource values. Each is backed
 * by a single .ttf file with no qualifiers under this module's composeResources path, so one file
 * serves every configuration. The collector function puts all five into a caller-supplied map
 * keyed by bare name, which is how the all-fonts map is filled.
 */
package com.talratia.jalriro.core.designsystem.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Private to this file, so each resource file keeps its own copy of the prefix.
 */
private const val MD: String = "composeResources/com.talratia.jalriro.core.designsystem.res/"

@ResourceContentHash(hash = 1690857902)
internal val Res.font.jakarta_400: FontResource by lazy {
      // The id prefixes the name with font:, and the file path resolves to the prefix followed by
      // font/jakarta_400.ttf.
      FontResource("font:jakarta_400", setOf(
        ResourceItem(setOf(), "${MD}font/jakarta_400.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = -1010853982)
internal val Res.font.jakarta_500: FontResource by lazy {
      FontResource("font:jakarta_500", setOf(
        ResourceItem(setOf(), "${MD}font/jakarta_500.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = -1078180513)
internal val Res.font.jakarta_600: FontResource by lazy {
      FontResource("font:jakarta_600", setOf(
        ResourceItem(setOf(), "${MD}font/jakarta_600.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = 180587193)
internal val Res.font.jakarta_700: FontResource by lazy {
      FontResource("font:jakarta_700", setOf(
        ResourceItem(setOf(), "${MD}font/jakarta_700.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = -951810767)
internal val Res.font.jakarta_800: FontResource by lazy {
      FontResource("font:jakarta_800", setOf(
        ResourceItem(setOf(), "${MD}font/jakarta_800.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // map.put replaces any existing entry for a key, so running the collector twice still leaves
  // exactly these five entries.
  map.put("jakarta_400", Res.font.jakarta_400)
  map.put("jakarta_500", Res.font.jakarta_500)
  map.put("jakarta_600", Res.font.jakarta_600)
  map.put("jakarta_700", Res.font.jakarta_700)
  map.put("jakarta_800", Res.font.jakarta_800)
}
