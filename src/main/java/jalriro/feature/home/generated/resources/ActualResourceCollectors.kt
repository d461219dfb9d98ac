/*
 * Supplies the platform bodies of the resource-listing functions declared for Res, each returning
 * a map from resource name to resource. All five maps are built lazily on first access and start
 * empty, so any caller that enumerates drawables, strings, string arrays, plurals or fonts gets no
 * entries.
 */
package jalriro.feature.home.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built once, on the first getAllDrawableResources call, then shared by every later call; the
 * other four maps behave the same way.
 */
private val drawableResources: Map<String, DrawableResource> by lazy {
      mutableMapOf<String, DrawableResource>()
    }

private val stringResources: Map<String, StringResource> by lazy {
      mutableMapOf<String, StringResource>()
    }

private val stringArrayResources: Map<String, StringArrayResource> by lazy {
      mutableMapOf<String, StringArrayResource>()
    }

private val pluralStringResources: Map<String, PluralStringResource> by lazy {
      mutableMapOf<String, PluralStringResource>()
    }

private val fontResources: Map<String, FontResource> by lazy {
      mutableMapOf<String, FontResource>()
    }

/**
 * Returns the same map instance each time, typed read-only for callers.
 */
public fun Res.getAllDrawableResources(): Map<String, DrawableResource> =
    drawableResources

public fun Res.getAllStringResources(): Map<String, StringResource> =
    stringResources

public fun Res.getAllStringArrayResources(): Map<String, StringArrayResource> =
    stringArrayResources

public fun Res.getAllPluralStringResources(): Map<String, PluralStringResource> =
    pluralStringResources

public fun Res.getAllFontResources(): Map<String, FontResource> =
    fontResources
