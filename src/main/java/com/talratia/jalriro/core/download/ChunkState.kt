/*
 * Tracks which chunks of a download are finished in a BitSet, and rewrites a text state file
 * beside the part file after each completed chunk. load reads that file or rebuilds it, then
 * callers mark chunks done and ask for pending chunks or byte progress. The public accessors
 * synchronize on the instance.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.util.BitSet

/**
 * Persisted record of which chunks of a resumable download are complete,
 * so a retry re-downloads only missing chunks.
 *
 * File format: "<total> <chunkSize> <bitsetHex>".
 */
class ChunkState private constructor(
    private val file: File,
    val total: Long,
    val chunk: Long,
    private val done: BitSet
) {
    val count: Int = SegmentPlan.chunkCount(total, chunk)

    @Synchronized fun isDone(i: Int) = done.get(i)

    @Synchronized fun markDone(i: Int) { done.set(i); save() }

    @Synchronized fun pending() = (0 until count).filter { !done.get(it) }

    @Synchronized fun doneBytes(): Long =
        (0 until count).filter { done.get(it) }.sumOf {
            val r = SegmentPlan.range(it, total, chunk)
            // The range is inclusive at both ends, so one is added to get its byte length.
            r.last - r.first + 1
        }

    @Synchronized fun isComplete() = done.cardinality() == count

    private fun save() {
        val tmp = File(file.path + ".tmp")
        // toByteArray leaves out trailing zero bytes, so the hex can be shorter than count bits;
        // BitSet.valueOf in load reads any missing bits as clear.
        val hex = done.toByteArray().joinToString("") { "%02x".format(it) }
        tmp.writeText("$total $chunk $hex")
        // If the rename fails, the contents are copied over instead and the temporary file is
        // removed.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    fun delete() { file.delete() }

    companion object {
        fun stateFile(part: File) = File(part.path + ".chunks")

        /** Load existing state; invalidate if size/chunk mismatch or part deleted. */
        fun load(part: File, total: Long, chunk: Long = SegmentPlan.CHUNK): ChunkState {
            val f = stateFile(part)
            val saved = runCatching { f.readText().trim().split(' ') }.getOrNull()
            // A different total or chunk size would map indices to different byte ranges, so saved
            // bits are then ignored.
            val valid = saved?.size == 3 &&
                saved[0].toLongOrNull() == total &&
                saved[1].toLongOrNull() == chunk &&
                part.exists()
            if (valid) {
                val bytes = saved!![2].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                return ChunkState(f, total, chunk, BitSet.valueOf(bytes))
            }
            // No saved state but a part file exists: mark the leading chunks
            // fully covered by its current length as already done.
            val bits = BitSet()
            // Only an unreadable or absent state file triggers this; a malformed or mismatched one
            // starts with no chunks done.
            if (saved == null && part.exists()) {
                val prefix = part.length()
                for (i in 0 until SegmentPlan.chunkCount(total, chunk)) {
                    // The loop stops at the first chunk whose last byte reaches past the part's
                    // length.
                    if (SegmentPlan.range(i, total, chunk).last >= prefix) break
                    bits.set(i)
                }
            }
            return ChunkState(f, total, chunk, bits).also { it.save() }
        }
    }
}
