/*
 * Draws the app-wide dialogs that NDownloaderState drives, at most one at a time: maintenance and
 * forced update (neither can be dismissed), then the admin notice (dismissed per notice id), then
 * the Telegram popup with "Dismiss" (until the next start) and "Don't show again" (for good). Links
 * open in the system browser: the Telegram channel from Branding, the others from RemoteAdminConfig.
 */
package com.talratia.jalriro.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalUriHandler
import com.talratia.jalriro.core.common.Branding

@Composable
fun NDownloaderModals() {
    val uri = LocalUriHandler.current
    val popup by NDownloaderState.showTelegramPopup.collectAsState()
    val config by NDownloaderState.adminConfig.collectAsState()
    val dismissedNotice by NDownloaderState.dismissedNoticeId.collectAsState()
    val open: (String) -> Unit = { url -> runCatching { uri.openUri(url) } }
    when {
        config.maintenance -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Under maintenance") },
            text = { Text(config.maintenanceMsg) },
            confirmButton = { TextButton(onClick = { open(Branding.TELEGRAM_URL) }) { Text("Telegram channel") } },
        )
        config.forceUpdate -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Update required") },
            text = { Text("Version ${config.latestVersion} is out. Update ${Branding.APP} to keep using it.") },
            confirmButton = { TextButton(onClick = { open(config.updateUrl) }) { Text("Update") } },
        )
        config.noticeActive && config.noticeMsg.isNotBlank() && dismissedNotice != config.noticeId -> AlertDialog(
            onDismissRequest = { NDownloaderState.dismissNotice(config.noticeId) },
            title = { Text(config.noticeTitle) },
            text = { Text(config.noticeMsg) },
            confirmButton = { TextButton(onClick = { open(config.noticeUrl) }) { Text("Open") } },
            dismissButton = { TextButton(onClick = { NDownloaderState.dismissNotice(config.noticeId) }) { Text("Close") } },
        )
        popup -> AlertDialog(
            onDismissRequest = { NDownloaderState.dismissTelegramPopup(permanent = false) },
            title = { Text("Join us on Telegram") },
            text = { Text("Get news, tips and new versions of ${Branding.APP} on our Telegram channel.") },
            confirmButton = {
                TextButton(onClick = {
                    open(Branding.TELEGRAM_URL)
                    NDownloaderState.dismissTelegramPopup(permanent = false)
                }) { Text("Join") }
            },
            dismissButton = {
                TextButton(onClick = { NDownloaderState.dismissTelegramPopup(permanent = true) }) { Text("Don't show again") }
                TextButton(onClick = { NDownloaderState.dismissTelegramPopup(permanent = false) }) { Text("Dismiss") }
            },
        )
    }
}
