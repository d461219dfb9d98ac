/*
 * Exposes lazily built name-to-resource maps on Res, one per resource kind. Each map is filled on
 * first access by its collector function and then reused; kinds with no collector call stay empty
 * maps.
 */
package com.talratia.jalriro.core.designsystem.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Keys are the bare resource names without the kind prefix, e.g. app_logo rather than
    // drawable:app_logo.
    _collectCommonMainDrawable0Resources(map)
    map
}

val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    
    map
}

val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    map
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    map
}

val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    // Adds the five jakarta weights, so this map holds jakarta_400 through jakarta_800.
    _collectCommonMainFont0Resources(map)
    map
}
