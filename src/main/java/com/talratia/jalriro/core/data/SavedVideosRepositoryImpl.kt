/*
 * Implements the saved-videos contract by passing each call to SavedVideoDao. It converts between
 * entities and models at that boundary with asEntity and asModel.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.SavedVideoDao
import com.talratia.jalriro.core.database.asEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.SavedVideo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Dao-backed repository. [saved] maps the dao's entity Flow to models;
 * [save] upserts through the dao.
 */
class SavedVideosRepositoryImpl(
    private val dao: SavedVideoDao,
) : SavedVideosRepository {

    /**
     * Each list emitted by dao.observe() is converted row by row into a new list of models.
     */
    override val saved: Flow<List<SavedVideo>> =
        dao.observe().map { rows -> rows.map { it.asModel() } }

    override fun isSaved(url: String): Flow<Boolean> = dao.isSaved(url)

    override suspend fun save(video: SavedVideo) {
        dao.upsert(video.asEntity())
    }

    override suspend fun remove(urls: List<String>) {
        dao.delete(urls)
    }
}
