/*
 * Turns a saved URL or site name into a branded, rounded app-icon tile. brandFor lowercases the
 * input and checks substrings in a fixed order, returning a BrandSpec with glyph, fill and tint,
 * or null when nothing matches. BrandTile calls it once per composition, paints the shadow, the
 * fill, a gloss overlay and a rim in that modifier order, then centers either the glyph or a
 * one-letter initial. A null spec and a spec with no icon both lead to the letter path, differing
 * only in fill and text color.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.BrandIcons

/**
 * Map a saved URL (or its derived name) to a recognizable brand. Brands with
 * a [BrandSpec.icon] render the canonical glyph; the rest fall back to an
 * initial on the brand color.
 * Matching is by substring on lowercase and deliberately conservative — an
 * unmatched site gets the neutral default tile, never a wrong logo.
 */
fun brandFor(nameOrUrl: String): BrandSpec? {
    // Lowercasing makes every check case-insensitive, so "YouTube Shorts" becomes "youtube shorts"
    // and hits the first branch.
    val k = nameOrUrl.lowercase()
    // Branches are tried top to bottom and the first hit wins, so a string containing both
    // "youtube" and "instagram" gets the YouTube mark. The bare "x" is compared for equality, not
    // containment, so a name like "netflix" does not pick up the X mark, while "x.com" still
    // matches anywhere. Bilibili returns a spec with no icon, which BrandTile draws as an initial
    // on its brand color, and anything unmatched returns null.
    return when {
        "youtube" in k || "youtu.be" in k ->
            BrandSpec(BrandIcons.YouTube, SolidColor(Color(0xFFFF0033)))
        "instagram" in k ->
            BrandSpec(
                BrandIcons.Instagram,
                Brush.linearGradient(
                    listOf(
                        Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976),
                        Color(0xFF962FBF), Color(0xFF4F5BD5),
                    ),
                ),
            )
        "facebook" in k || "fb.watch" in k ->
            BrandSpec(BrandIcons.Facebook, SolidColor(Color(0xFF0866FF)))
        "tiktok" in k ->
            BrandSpec(
                BrandIcons.TikTok,
                Brush.linearGradient(listOf(Color(0xFF111111), Color(0xFF2B2B2B))),
            )
        "twitter" in k || "x" == k || "x.com" in k || k.startsWith("twitter/x") ->
            BrandSpec(BrandIcons.X, SolidColor(Color(0xFF0F0F0F)))
        "whatsapp" in k || "status saver" in k || "status-saver" in k ->
            BrandSpec(BrandIcons.WhatsApp, SolidColor(Color(0xFF25D366)))
        "dailymotion" in k ->
            BrandSpec(BrandIcons.Dailymotion, SolidColor(Color(0xFF0A0A0A)))
        "vimeo" in k ->
            BrandSpec(BrandIcons.Vimeo, SolidColor(Color(0xFF17D5FF)))
        // No bundled mark for Bilibili — brand color + initial.
        "bilibili" in k || "b23.tv" in k ->
            BrandSpec(null, SolidColor(Color(0xFF00A1D6)))
        "soundcloud" in k ->
            BrandSpec(
                BrandIcons.SoundCloud,
                Brush.linearGradient(listOf(Color(0xFFFF8800), Color(0xFFFF3300))),
            )
        else -> null
    }
}

/**
 * The canonical brand tile: deep rounded square, official colored glyph.
 * Recognized sites get their official mark; otherwise the tile shows the
 * first letter of [label], on the brand color or on a neutral tile when the
 * site is unrecognized.
 */
@Composable
fun BrandTile(
    nameOrUrl: String,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    // Text the fallback initial is taken from; defaults to nameOrUrl.
    label: String = nameOrUrl,
) {
    // A null result selects the theme's primaryContainer fill here and onPrimaryContainer for the
    // initial below.
    val brand = brandFor(nameOrUrl)
    // The corner radius scales with the tile, so the default 52.dp gives 15.6.dp corners and the
    // shape keeps its proportions at any size.
    val shape = RoundedCornerShape(size * 0.30f)
    // Modifier order sets the layering: the shadow comes before the clip so it falls outside the
    // shape, and the gloss and rim come after it so they are cut to the rounded corners. The gloss
    // is drawn over the brand fill because it follows it in the chain.
    Box(
        modifier = modifier
            .size(size)
            // Raised-app lift: drop shadow outside the clip; luminosity and
            // rim inside it so they shape with the tile.
            .shadow(
                elevation = 6.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.35f),
                spotColor = Color.Black.copy(alpha = 0.35f),
            )
            .clip(shape)
            .background(brand?.background ?: SolidColor(MaterialTheme.colorScheme.primaryContainer))
            // Luminosity: a glossy highlight across the top third fading to a
            // faint shade, so tiles read as lit app icons rather than flat
            // stickers — on every brand color alike.
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.26f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.16f),
                    ),
                ),
            )
            // Rim: a 1.dp highlight gradient traced inside the shape, so the
            // corners catch light fully around the clipped edge.
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.48f), Color.White.copy(alpha = 0.10f)),
                ),
                shape = shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Only the glyph decides the branch, so a recognized brand with a null icon and an
        // unrecognized site both reach the letter path.
        val icon = brand?.icon
        when {
            // The glyph takes half the tile, 26.dp at the default size, tinted with the spec's
            // tint, which is white unless a spec sets another color.
            icon != null -> Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.50f),
                tint = brand.tint,
            )
            else -> {
                // Recognized site without a bundled mark keeps its brand-color
                // initial; an unrecognized site shows its initial on the
                // neutral tile.
                val initial = label.trim().take(1).uppercase()
                // The initial comes from label, not nameOrUrl, so callers can match on a URL but
                // show a friendlier letter. For example, "  vimeo" trims to "V", and a blank label
                // yields empty text over the bare fill.
                val tint = brand?.tint ?: MaterialTheme.colorScheme.onPrimaryContainer
                Text(
                    text = initial,
                    color = tint,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}
