/*
 * Declares the app_logo drawable, built lazily from a single PNG under this module's
 * composeResources directory, and a collector that registers it by name.
 */
package com.talratia.jalriro.core.designsystem.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.talratia.jalriro.core.designsystem.res/"

@ResourceContentHash(hash = -264420050)
internal val Res.drawable.app_logo: DrawableResource by lazy {
      DrawableResource("drawable:app_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_logo.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Registers the bare name as the key, while the resource id above carries the drawable: prefix.
  map.put("app_logo", Res.drawable.app_logo)
}
