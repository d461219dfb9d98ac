/*
 * Builds 24 dp ImageVectors from SVG-style path strings, each drawn as one path with a solid black
 * fill. The symbol builder takes paths in a 960-unit viewport and the brand builder takes paths in
 * a 24-unit viewport.
 */
package com.talratia.jalriro.core.designsystem.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

private fun symbol(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 960f,
    viewportHeight = 960f,
).apply {
    // Material Symbols path data lies at y -960..0; shift it down into the
    // 960×960 viewport.
    group(translationY = 960f) {
        // The path string is parsed each time the builder runs, so every call produces a fresh
        // vector.
        addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Black),
        )
    }
}.build()

// Brand glyphs use a 24×24 viewport.
private fun brand(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Unlike symbol, there is no translation group, so the path coordinates are used as given
    // inside the 24×24 viewport.
    addPath(
        pathData = PathParser().parsePathString(d).toNodes(),
        fill = SolidColor(Color.Black),
    )
}.build()
