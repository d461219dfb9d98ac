/*
 * Declares the offline library as observable flows of downloads, trash and deleted-download
 * history, with suspend calls that read or change items by rowId. Bulk operations take id lists,
 * so one call can act on a whole selection. The deleted-download history is kept apart from the
 * trash and has its own import and removal calls.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.DeletedDownload
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.Flow

/**
 * The offline library: every downloaded item with its state and local path.
 *
 * Soft-delete: [moveToTrash]/[restore]/[deleteForever] manage trashed items.
 */
interface LibraryRepository {
    /** Observe the downloads list. */
    val downloads: Flow<List<DownloadTask>>

    /** Observe soft-deleted items. */
    val trash: Flow<List<DownloadTask>>

    /** Observe one item by rowId. */
    fun observe(id: Long): Flow<DownloadTask?>

    /**
     * One-shot lookup by rowId; the nullable result covers an id with no item.
     */
    suspend fun get(id: Long): DownloadTask?

    suspend fun moveToTrash(ids: List<Long>)

    /**
     * Reverses moveToTrash for the given ids.
     */
    suspend fun restore(ids: List<Long>)

    /**
     * Permanent removal by id, unlike the soft delete of moveToTrash.
     */
    suspend fun deleteForever(ids: List<Long>)

    /** Hard-delete trashed items whose retention has expired. */
    suspend fun purgeExpiredTrash()

    /** Move items into/out of the Secret Vault. */
    suspend fun setVault(ids: List<Long>, inVault: Boolean)

    /** Persist a new title (the user's rename). Returns whether the item was renamed. */
    suspend fun rename(id: Long, newTitle: String): Boolean

    /** Save a resumable playback position. */
    suspend fun savePosition(id: Long, positionMs: Long)

    /** Add an externally imported entry that isn't a download task. */
    suspend fun addLocalFile(task: DownloadTask): Long

    // ── Offline deleted-download history ─────────────────────────────────
    /** Observe the imported "deleted downloads" history. */
    val deletedHistory: Flow<List<DeletedDownload>>

    /** Import a downloads folder into [deletedHistory]. Returns how many were added. */
    suspend fun importFolder(dir: String): Int

    /** Returns how many history entries were affected. */
    suspend fun archiveMissing(): Int

    /**
     * Removes the selected entries from deletedHistory by id.
     */
    suspend fun removeDeletedHistory(ids: List<Long>)

    /**
     * Empties deletedHistory in one call.
     */
    suspend fun clearDeletedHistory()
}
