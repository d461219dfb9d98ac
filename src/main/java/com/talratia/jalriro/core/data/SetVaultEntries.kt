/*
 * Extends LibraryRepositoryImpl: for each id it reads the record from dao, relocates the file with
 * moveInto, then writes the record back and rescans the paths.
 */
package com.talratia.jalriro.core.data

import java.io.File

/** Moves each download into or out of the vault directory, updates its record and rescans the affected paths. */
internal suspend fun LibraryRepositoryImpl.setVaultEntries(inVault: Boolean, ids: List<Long>) {
    val target = if (inVault) vaultDir() else File(downloadDir()).also { it.mkdirs() }
    ids.forEach { id ->
        val entity = dao.get(id) ?: return@forEach
        val src = File(entity.filePath)
        // A missing file, or one already in target, stays where it is, but its record is still
        // updated.
        val moved = if (src.exists() && src.parentFile != target) moveInto(src, target) else src
        // A null from moveInto skips both update and rescan.
        if (moved != null) {
            dao.update(entity.copy(filePath = moved.absolutePath, isInVault = inVault))
            // The old path is always rescanned; the new path only when leaving the vault.
            scanFiles(listOfNotNull(src.absolutePath, if (!inVault) moved.absolutePath else null))
        }
    }
}
