/*
 * Saves the task's current byte count and expected total through the DAO.
 */
package com.talratia.jalriro.core.download

import kotlin.jvm.internal.Ref

internal suspend fun DesktopDownloadEngine.recordTransferProgress(
    taskId: Long,
    size: Ref.LongRef,
    total: Long,
) {
    dao.updateTransfer(taskId, size.element, 0L, total, -1L)
}
