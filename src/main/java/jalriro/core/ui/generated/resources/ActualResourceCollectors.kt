/*
 * Exposes per-kind registries of Compose resources keyed by name, each built lazily on its first
 * read through the Res object. Every map here is created empty, so any lookup by name returns
 * null.
 */
package jalriro.core.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The mutable map is exposed only through the read-only Map type.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      mutableMapOf()
    }

public val Res.allStringResources: Map<String, StringResource> by lazy {
      mutableMapOf()
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      mutableMapOf()
    }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      mutableMapOf()
    }

public val Res.allFontResources: Map<String, FontResource> by lazy {
      mutableMapOf()
    }
