/*
 * Sorts DesktopCdnStream values tallest first by comparing b.height against a.height.
 */
package com.talratia.jalriro.desktop.screens

private object HeightDescendingComparator : Comparator<DesktopCdnStream> {
    override fun compare(a: DesktopCdnStream, b: DesktopCdnStream): Int = b.height.compareTo(a.height)
}
