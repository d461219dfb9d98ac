/*
 * Orders download options by height, ascending, so the smallest height sorts first.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.DownloadOption

internal class HeightOrder : Comparator<DownloadOption> {
    override fun compare(a: DownloadOption, b: DownloadOption): Int = compareValues(a.height, b.height)
}
