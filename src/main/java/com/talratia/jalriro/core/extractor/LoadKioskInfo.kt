/*
 * Fetches kiosk info for a URL with NewPipe's KioskInfo, passing yt as the service.
 */
package com.talratia.jalriro.core.extractor

import org.schabi.newpipe.extractor.kiosk.KioskInfo

internal suspend fun NewPipeMediaExtractor.loadKioskInfo(url: String): KioskInfo =
    KioskInfo.getInfo(yt, url)
