/*
 * Builds the app's Material 3 theme from a chosen accent, a dark or light flag, an AMOLED flag and
 * an optional wallpaper palette. JalriRoTheme uses the wallpaper scheme when one is returned;
 * otherwise it builds darkScheme or lightScheme from the accent's AccentSpec. It then derives two
 * accent lanes, which go into LocalQtExtras, and a ripple tinted with the primary colour.
 * Typography is the default Material type scale restyled with the Jakarta family, and the shapes
 * are fixed rounded corners. The scheme builders are plain functions, while Jakarta and BrandTitle
 * must be read during composition because loading font resources needs it.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talratia.jalriro.core.designsystem.res.Res
import com.talratia.jalriro.core.designsystem.res.jakarta_400
import com.talratia.jalriro.core.designsystem.res.jakarta_500
import com.talratia.jalriro.core.designsystem.res.jakarta_600
import com.talratia.jalriro.core.designsystem.res.jakarta_700
import com.talratia.jalriro.core.designsystem.res.jakarta_800
import com.talratia.jalriro.core.model.ThemeAccent
import org.jetbrains.compose.resources.Font

// ── Accents ─────────────────────────────────────────────────────────────────

/**
 * Every ThemeAccent passed to accentPreview or JalriRoTheme needs an entry here, because both
 * read it with getValue, which throws NoSuchElementException for a missing key. The dark value
 * becomes the primary in dark mode and the light value the primary in light mode. The partner
 * feeds secondary and the second gradient stop in both modes.
 */
private val accents: Map<ThemeAccent, AccentSpec> = mapOf(
    ThemeAccent.MINT to AccentSpec(
        dark = Color(0xFF1DD8B8), light = Color(0xFF00A38A), partner = Color(0xFF6C8CFF),
    ),
    ThemeAccent.OCEAN to AccentSpec(
        dark = Color(0xFF5AA9FF), light = Color(0xFF1B6FE0), partner = Color(0xFF39D5E8),
    ),
    ThemeAccent.VIOLET to AccentSpec(
        dark = Color(0xFFAE94FF), light = Color(0xFF6E48E8), partner = Color(0xFFFF7AC6),
    ),
    ThemeAccent.SUNSET to AccentSpec(
        dark = Color(0xFFFF9257), light = Color(0xFFE5541B), partner = Color(0xFFFF5C8A),
    ),
    ThemeAccent.ROSE to AccentSpec(
        dark = Color(0xFFFF7AA8), light = Color(0xFFD02A68), partner = Color(0xFFB98CFF),
    ),
    ThemeAccent.LIME to AccentSpec(
        dark = Color(0xFFB3EE4A), light = Color(0xFF4F8A00), partner = Color(0xFF2FD3A7),
    ),
    ThemeAccent.GOLD to AccentSpec(
        dark = Color(0xFFFFCB52), light = Color(0xFFB07A00), partner = Color(0xFFFF8A3D),
    ),
)

/** Preview pair (dark primary, partner) of [accent]. */
fun accentPreview(accent: ThemeAccent): Pair<Color, Color> =
    accents.getValue(accent).let { it.dark to it.partner }

// ── Shapes ──────────────────────────────────────────────────────────────────

private val shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * A static local recomposes everything below its provider when the provided value changes, which
 * fits a value set once at the theme root. The default below is what a composable gets if it reads
 * this outside JalriRoTheme.
 */
val LocalQtExtras = staticCompositionLocalOf {
    QtExtras(
        isDark = true,
        accentBrush = Brush.linearGradient(listOf(Color.Cyan, Color.Blue)),
        accent = Color.Cyan, accentSecondary = Color.Blue,
    )
}

/**
 * Picks a near-black or white foreground from the receiver's relative luminance. White has
 * luminance 1, which is above 0.45, so it gets the dark colour; Color.Black has luminance 0 and
 * gets white.
 */
private fun Color.onColorFor(): Color =
    if (luminance() > 0.45f) Color(0xFF0B0F14) else Color.White

// ── Schemes ─────────────────────────────────────────────────────────────────

private fun darkScheme(a: AccentSpec, amoled: Boolean): ColorScheme {
    // The AMOLED branch uses pure black for background and surface, and the other branch a tinted
    // near-black. The container colours below are composited over this bg, so they also shift with
    // the flag.
    val bg = if (amoled) Color.Black else Color(0xFF070B12)
    val primary = a.dark
    // Containers are the accent at 22% alpha composited onto the opaque bg, so they come out as
    // solid colours rather than translucent ones.
    return darkColorScheme(
        primary = primary,
        onPrimary = primary.onColorFor(),
        primaryContainer = primary.copy(alpha = .22f).compositeOver(bg),
        onPrimaryContainer = primary.copy(alpha = .96f).compositeOver(Color.White),
        secondary = a.partner,
        onSecondary = a.partner.onColorFor(),
        secondaryContainer = a.partner.copy(alpha = .22f).compositeOver(bg),
        onSecondaryContainer = Color.White,
        tertiary = QtColors.warning,
        background = bg,
        onBackground = Color(0xFFF2F6FA),
        surface = bg,
        onSurface = Color(0xFFF2F6FA),
        surfaceVariant = if (amoled) Color(0xFF12161E) else Color(0xFF141B26),
        onSurfaceVariant = Color(0xFFA3B1C2),
        surfaceContainerLowest = if (amoled) Color(0xFF000000) else Color(0xFF05080E),
        surfaceContainerLow = if (amoled) Color(0xFF0A0D13) else Color(0xFF0E141F),
        surfaceContainer = if (amoled) Color(0xFF10141C) else Color(0xFF131B28),
        surfaceContainerHigh = if (amoled) Color(0xFF161B24) else Color(0xFF1A2434),
        surfaceContainerHighest = if (amoled) Color(0xFF1E2530) else Color(0xFF222F42),
        outline = Color(0xFF455368),
        outlineVariant = Color(0xFF2A3648),
        scrim = Color.Black,
        error = QtColors.coral,
    )
}

/**
 * Light mode has no AMOLED variant. The accent's light value is the primary, and the containers
 * are composited over white rather than over bg.
 */
private fun lightScheme(a: AccentSpec): ColorScheme {
    val bg = Color(0xFFF7F8FA)
    val primary = a.light
    return lightColorScheme(
        primary = primary,
        onPrimary = primary.onColorFor(),
        primaryContainer = primary.copy(alpha = .13f).compositeOver(Color.White),
        onPrimaryContainer = primary.copy(alpha = 1f).compositeOver(Color.Black).copy(alpha = 1f),
        secondary = a.partner,
        onSecondary = a.partner.onColorFor(),
        secondaryContainer = a.partner.copy(alpha = .14f).compositeOver(Color.White),
        tertiary = Color(0xFFE09400),
        background = bg,
        onBackground = Color(0xFF12161B),
        surface = bg,
        onSurface = Color(0xFF12161B),
        surfaceVariant = Color(0xFFE9EDF1),
        onSurfaceVariant = Color(0xFF5D6873),
        surfaceContainerLowest = Color(0xFFFFFFFF),
        surfaceContainerLow = Color(0xFFF2F4F7),
        surfaceContainer = Color(0xFFEDF0F3),
        surfaceContainerHigh = Color(0xFFE7EBEF),
        surfaceContainerHighest = Color(0xFFE0E4EA),
        outline = Color(0xFFC6CDD5),
        outlineVariant = Color(0xFFE1E6EB),
        error = Color(0xFFD93F3F),
    )
}

// ── Typography ──────────────────────────────────────────────────────────────

val Jakarta: FontFamily
    /**
     * The getter is composable because Font from compose resources is composable, and it builds a
     * new FontFamily on every read. JalriRoTheme keys remember on the result, so typographyOf
     * reruns whenever a read yields a family that is not equal to the previous one.
     */
    @Composable get() = FontFamily(
        Font(Res.font.jakarta_400, FontWeight.Normal),
        Font(Res.font.jakarta_500, FontWeight.Medium),
        Font(Res.font.jakarta_600, FontWeight.SemiBold),
        Font(Res.font.jakarta_700, FontWeight.Bold),
        Font(Res.font.jakarta_800, FontWeight.ExtraBold),
    )

/**
 * Starts from Material's default type scale, so sizes and line heights stay as they are; only the
 * family, weight and letter spacing change.
 */
private fun typographyOf(family: FontFamily): Typography {
    val t = Typography()
    // A null weight or tracking keeps the default style's own value, and tracking is taken in sp.
    // For example, t.displayLarge.b(ExtraBold, -1f) gives ExtraBold with -1.sp spacing at the
    // default displayLarge size.
    fun TextStyle.b(weight: FontWeight? = null, tracking: Float? = null) =
        copy(fontFamily = family, fontWeight = weight ?: fontWeight, letterSpacing = tracking?.sp ?: letterSpacing)
    return Typography(
        displayLarge = t.displayLarge.b(FontWeight.ExtraBold, -1f),
        displayMedium = t.displayMedium.b(FontWeight.ExtraBold, -0.8f),
        displaySmall = t.displaySmall.b(FontWeight.Bold, -0.5f),
        headlineLarge = t.headlineLarge.b(FontWeight.Bold, -0.5f),
        headlineMedium = t.headlineMedium.b(FontWeight.Bold, -0.4f),
        headlineSmall = t.headlineSmall.b(FontWeight.Bold, -0.3f),
        titleLarge = t.titleLarge.b(FontWeight.Bold, -0.2f),
        titleMedium = t.titleMedium.b(FontWeight.SemiBold, -0.1f),
        titleSmall = t.titleSmall.b(FontWeight.SemiBold, 0f),
        bodyLarge = t.bodyLarge.b(FontWeight.Normal, 0f),
        bodyMedium = t.bodyMedium.b(FontWeight.Normal, 0f),
        bodySmall = t.bodySmall.b(FontWeight.Normal, 0.1f),
        labelLarge = t.labelLarge.b(FontWeight.SemiBold, 0.1f),
        labelMedium = t.labelMedium.b(FontWeight.SemiBold, 0.2f),
        labelSmall = t.labelSmall.b(FontWeight.SemiBold, 0.2f),
    )
}

/** Style of the app wordmark. */
val BrandTitle: TextStyle
    /**
     * Builds a new TextStyle on each read and must be read in composition, since Jakarta is
     * composable.
     */
    @Composable get() = TextStyle(
        fontSize = 42.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = Jakarta,
        letterSpacing = (-1.4).sp,
    )

// ── Theme entry ─────────────────────────────────────────────────────────────

/**
 * Root theme. When [dynamicColor] is true and a wallpaper palette is available it replaces
 * the accent scheme; [darkTheme] still picks dark or light.
 */
@Composable
fun JalriRoTheme(
    darkTheme: Boolean,
    accent: ThemeAccent = ThemeAccent.MINT,
    amoled: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Looked up even when a wallpaper scheme will replace the colours, because a.partner is still
    // the fallback for secondaryLane; a missing map entry throws here.
    val a = accents.getValue(accent)
    // wallpaperColorScheme is called only when dynamicColor is true. A null result falls through
    // to the accent-based schemes below.
    val wallpaper = if (dynamicColor) wallpaperColorScheme(darkTheme) else null

    val scheme = when {
        // With a wallpaper palette, AMOLED blacks out only background and surface; container and
        // variant colours keep the palette's values.
        wallpaper != null ->
            if (darkTheme && amoled) wallpaper.copy(background = Color.Black, surface = Color.Black)
            else wallpaper
        darkTheme -> darkScheme(a, amoled)
        else -> lightScheme(a)
    }

    // primaryLane follows whichever scheme was chosen. secondaryLane takes the wallpaper's
    // tertiary when a palette exists and the accent partner otherwise, so the gradient matches the
    // active colours.
    val primaryLane = scheme.primary
    val secondaryLane = wallpaper?.tertiary ?: a.partner
    val family = Jakarta
    // Keyed on family, so the typography is rebuilt only when the font family changes.
    val typography = remember(family) { typographyOf(family) }
    // extras is the value provided for LocalQtExtras; its isDark mirrors darkTheme even when the
    // colours come from the wallpaper palette.
    val extras = LocalQtExtras provides QtExtras(
        isDark = darkTheme,
        accentBrush = Brush.linearGradient(listOf(primaryLane, secondaryLane)),
        accent = primaryLane,
        accentSecondary = secondaryLane,
    )

    // Tint the themed Ripple component directly from the primary colour.
    val ripple = RippleConfiguration(
        color = scheme.primary,
        rippleAlpha = RippleAlpha(.16f, .12f, .08f, .14f),
    )

    // The extras and the ripple configuration are provided around MaterialTheme, so both apply to
    // everything in content.
    CompositionLocalProvider(
        extras,
        LocalRippleConfiguration provides ripple,
    ) {
        // The content is wrapped so that the default content colour is onBackground for everything
        // inside; components that set their own content colour override it.
        MaterialTheme(
            colorScheme = scheme,
            shapes = shapes,
            typography = typography,
            content = {
                CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
            },
        )
    }
}
