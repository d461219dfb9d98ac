/*
 * Turns stored play-history rows into model entries, either as a live flow or a one-shot list.
 * Each save first reads the existing row for its key so that missing fields can fall back to
 * stored values.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.PlayHistoryDao
import com.talratia.jalriro.core.database.PlayHistoryEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.PlayHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class PlaybackHistoryRepositoryImpl(private val dao: PlayHistoryDao) : PlaybackHistoryRepository {
    override val entries: Flow<List<PlayHistoryEntry>> = dao.observe().map { rows -> rows.map { it.asModel() } }
    override suspend fun all() = dao.all().map { it.asModel() }

    override suspend fun save(key: String, title: String, positionMs: Long, durationMs: Long, opened: Boolean, thumbnail: String?, uploader: String?) {
        val existing = dao.get(key)
        val now = System.currentTimeMillis()
        // A blank title, a duration of zero or less, a null thumbnail or a blank uploader keeps
        // the stored value. openedAt changes only if opened is true or the key is new. For
        // example, a duration of 0 with 5000 stored keeps 5000.
        dao.upsert(PlayHistoryEntity(key,
            title.ifBlank { existing?.title.orEmpty() }, positionMs, durationMs.takeIf { it > 0 } ?: existing?.durationMs ?: 0L,
            if (opened || existing == null) now else existing.openedAt, thumbnail ?: existing?.thumbnail, uploader?.takeIf { it.isNotBlank() } ?: existing?.uploader))
        // The trim to 300 runs only after a new key is added, because updating an existing row
        // does not add one.
        if (existing == null) dao.trim(PlaybackHistoryRepository.MAX_ENTRIES)
    }

    override suspend fun clear() = dao.clear()
    override suspend fun remove(keys: List<String>) = dao.delete(keys)
}
