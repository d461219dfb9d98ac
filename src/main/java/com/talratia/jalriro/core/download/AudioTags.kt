/*
 * Tags downloaded audio with title, artist, fixed attribution text, keywords and an optional JPEG
 * cover, and derives title and artist from a video title. write() first tries to patch an
 * M4A-family file in place, then falls back to writing a whole new copy into a sibling ".tag" file
 * that replaces the original. Both M4A paths scan top-level boxes with topLevel(), rebuild moov
 * through rebuildMoov() around the list from ilst(), and differ only in how the bytes reach disk.
 * The rewrite path also moves chunk offsets in stco and co64 when moov changes size ahead of the
 * media data.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.Branding
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Writes title/artist + a cover-art thumbnail into MP3 (ID3) and M4A (`ilst`)
 * outputs, and extracts title + artist from a video title.
 *
 * Two write paths, chosen per file:
 *
 *  - **In place**: M4A-family output whose `moov` is the last top-level box and
 *    which holds no `moof` fragments. The `moov` is rebuilt with a fresh `udta`
 *    and the file is cut to size with setLength(); no chunk offsets move.
 *
 *  - **Rewrite**: MP3, and any M4A-family file the in-place path declines. A temp
 *    file is built next to the original and renamed (or copied) over it.
 */
object AudioTags {

    /**
     * @property cover JPEG bytes of the cover image, or null when there is none.
     */
    class Tags(val title: String, val artist: String?, val cover: ByteArray?)

    // File extensions of the MP4/M4A container family.
    private val MP4_TYPES = setOf("m4a", "mp4", "m4b", "m4v", "mov")

    // Rewrite path: the whole file is copied once (building alongside the original).
    private const val MAX_COPY = 2L * 1024 * 1024 * 1024

    /**
     * Writes [tags] into [file], in place where the M4A layout allows it, otherwise
     * via a temp-file rewrite. Returns false when the type is unsupported, the file
     * is too large, disk space is short, or tagging fails.
     */
    fun write(file: File, tags: Tags): Boolean {
        val ext = file.extension.lowercase()
        // Any exception thrown while patching in place is treated like a refusal, so control falls
        // through to the size checks and the rewrite path.
        if (ext in MP4_TYPES && runCatching { writeMp4InPlace(file, tags) }.getOrDefault(false)) return true
        // The second test reduces to file length exceeding usable space: a 1 GB file with 0.5 GB
        // free gives 2 GB against 1.5 GB and is refused, since the temp copy must fit beside the
        // original.
        if (file.length() > MAX_COPY || file.length() * 2 > (file.parentFile?.usableSpace ?: 0L) + file.length()) return false
        // The temp file sits in the same directory as the original, so the rename below stays on
        // one filesystem.
        val tmp = File(file.path + ".tag")
        val ok = runCatching {
            when (ext) {
                "mp3" -> writeId3(file, tmp, tags)
                in MP4_TYPES -> writeMp4(file, tmp, tags)
                else -> false
            }
        }.getOrDefault(false)
        // A failed or unsupported rewrite removes the partial temp file and leaves the original
        // untouched.
        if (!ok) {
            tmp.delete()
            return false
        }
        // When renaming over the original fails, the temp bytes are copied onto it and the temp
        // file is removed.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        return true
    }

    /**
     * Splits `Artist - Title` (also with an en or em dash) into title and artist when
     * both parts are non-empty and the artist part is at most 60 characters.
     * Otherwise the whole title stands and the uploader, if not blank, is the artist.
     */
    fun fromTitle(title: String, uploader: String? = null, cover: ByteArray?): Tags {
        // The limit of 2 keeps any later dashes in the title part, so "Band - Song - Live" gives
        // artist "Band" and title "Song - Live".
        val parts = title.split(" - ", " – ", " — ", limit = 2).map { it.trim() }
        if (parts.size == 2 && parts.all { it.isNotEmpty() } && parts[0].length <= 60) {
            return Tags(parts[1], parts[0], cover)
        }
        // Reached for dashless titles, an empty side such as "- Song", or an artist part over 60
        // characters; a blank uploader becomes a null artist.
        return Tags(title, uploader?.takeIf { it.isNotBlank() }, cover)
    }

    // ---- MP3: ID3v2.3 ----

    private fun syncSafe(b: ByteArray, at: Int) =
        ((b[at].toInt() and 0x7f) shl 21) or ((b[at + 1].toInt() and 0x7f) shl 14) or
            ((b[at + 2].toInt() and 0x7f) shl 7) or (b[at + 3].toInt() and 0x7f)

    private fun writeId3(src: File, dest: File, tags: Tags): Boolean {
        val skip = src.inputStream().use { input ->
            val h = ByteArray(10)
            // Bytes 6 to 9 of an existing ID3 header hold a 7-bits-per-byte size that excludes the
            // 10-byte header, so size bytes 00 00 02 01 give 257 and 267 bytes are skipped.
            if (input.read(h) == 10 && String(h, 0, 3, Charsets.ISO_8859_1) == "ID3") 10L + syncSafe(h, 6) else 0L
        }
        dest.outputStream().buffered().use { out ->
            out.write(id3(tags))
            src.inputStream().use { input ->
                input.skip(skip)
                input.copyTo(out, 64 * 1024)
            }
        }
        return true
    }

    internal fun id3(tags: Tags): ByteArray {
        val frames = ByteArrayOutputStream()
        fun frame(id: String, body: ByteArray) {
            DataOutputStream(frames).apply {
                write(id.toByteArray(Charsets.ISO_8859_1))
                // ID3v2.3 frame sizes are plain 32-bit big-endian values, unlike the sync-safe
                // size in the tag header.
                writeInt(body.size)
                writeShort(0)
                write(body)
            }
        }
        // The leading 1 selects UTF-16 text; Charsets.UTF_16 prepends a byte-order mark when
        // encoding.
        fun text(s: String) = byteArrayOf(1) + s.toByteArray(Charsets.UTF_16) // UTF-16 w/ BOM
        // The empty UTF-16 description is still followed by a two-byte terminator before the
        // value.
        fun described(value: ByteArray, desc: String = "") =
            byteArrayOf(1) + desc.toByteArray(Charsets.UTF_16) + byteArrayOf(0, 0) + value
        frame("TIT2", text(tags.title))
        tags.artist?.let { frame("TPE1", text(it)) }
        val comment = "Downloaded with N Downloader".toByteArray(Charsets.UTF_16)
        frame("COMM", byteArrayOf(1) + "eng".toByteArray(Charsets.ISO_8859_1) +
            byteArrayOf(-2, -1, 0, 0) + comment)
        // Attribution in its own frames, not only the comment: TENC (encoded-by),
        // TPUB (publisher), TXXX keywords and a WXXX link.
        frame("TENC", text("N Downloader"))
        frame("TPUB", text("media-tools.example"))
        frame("TXXX", described(Branding.KEYWORDS.joinToString(", ").toByteArray(Charsets.UTF_16), "keywords"))
        frame("WXXX", byteArrayOf(0, 0) +
            "https://media-tools.example/".toByteArray(Charsets.ISO_8859_1))
        tags.cover?.let { jpeg ->
            val mime = byteArrayOf(0) + "image/jpeg".toByteArray(Charsets.ISO_8859_1)
            // The APIC body is encoding 0, a null-terminated MIME type, picture type 3, an empty
            // description and then the JPEG bytes.
            frame("APIC", mime + byteArrayOf(0) + byteArrayOf(3) + byteArrayOf(0) + jpeg)
        }
        val body = frames.toByteArray()
        val size = body.size
        // The tag size is stored sync-safe, 7 bits per byte, so body sizes must fit in 28 bits.
        val header = byteArrayOf(
            'I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
            ((size shr 21) and 0x7f).toByte(), ((size shr 14) and 0x7f).toByte(),
            ((size shr 7) and 0x7f).toByte(), (size and 0x7f).toByte()
        )
        return header + body
    }

    // ---- M4A: moov/ilst ----

    private fun u32(b: ByteArray, at: Int) = b[at].toLong() and 255 shl 24 or (b[at + 1].toLong() and 255 shl 16) or
        (b[at + 2].toLong() and 255 shl 8) or (b[at + 3].toLong() and 255)

    /**
     * The size field counts the 8-byte header, so a 10-byte body yields an 18-byte box whose first
     * four bytes read 18.
     */
    private fun box(type: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray(Charsets.ISO_8859_1)).put(body).array()

    private fun ilstItem(type: String, dataType: Int, value: ByteArray): ByteArray {
        // Type code 1 marks UTF-8 text and 13 marks JPEG; the four zero bytes after the type are
        // the locale field.
        val data = byteArrayOf(0, 0, 0, dataType.toByte(), 0, 0, 0, 0) + value
        return box(type, box("data", data))
    }

    /** Shared by both write paths so the rewrite and in-place files carry the same tags. */
    internal fun ilst(tags: Tags): ByteArray {
        val listing = ByteArrayOutputStream()
        listing.write(ilstItem("©nam", 1, tags.title.toByteArray(Charsets.UTF_8)))
        tags.artist?.let { listing.write(ilstItem("©ART", 1, it.toByteArray(Charsets.UTF_8))) }
        listing.write(ilstItem("©cmt", 1, "Downloaded with N Downloader".toByteArray(Charsets.UTF_8)))
        // `desc` is the long-description atom; ©too/©pub/purl carry the attribution;
        // keyw carries the keywords.
        listing.write(ilstItem("desc", 1, "Downloaded with N Downloader".toByteArray(Charsets.UTF_8)))
        listing.write(ilstItem("©too", 1, "N Downloader".toByteArray(Charsets.UTF_8)))
        listing.write(ilstItem("©pub", 1, "media-tools.example".toByteArray(Charsets.UTF_8)))
        listing.write(ilstItem("purl", 1, "https://media-tools.example/".toByteArray(Charsets.UTF_8)))
        listing.write(ilstItem("keyw", 1, Branding.KEYWORDS.joinToString(", ").toByteArray(Charsets.UTF_8)))
        tags.cover?.let { listing.write(ilstItem("covr", 13, it)) }
        return box("ilst", listing.toByteArray())
    }

    /**
     * header is 8 for a 32-bit size and 16 when a 64-bit size follows the type.
     */
    private class Box(val type: String, val offset: Long, val size: Long, val header: Int)

    private fun topLevel(raf: RandomAccessFile): List<Box> {
        val boxes = mutableListOf<Box>()
        val len = raf.length()
        var at = 0L
        /**
         * Scanning stops at the first box that cannot fit, so a truncated tail simply ends the
         * list.
         */
        while (at + 8 <= len) {
            raf.seek(at)
            var size = raf.readInt().toLong() and 0xffffffffL
            val type = ByteArray(4).also(raf::readFully).toString(Charsets.ISO_8859_1)
            // A size of 1 means the real size is the 64-bit value after the type.
            val header = if (size == 1L) {
                size = raf.readLong()
                16
            } else {
                8
            }
            // A size of 0 means the box runs to end of file.
            if (size == 0L) size = len - at
            if (size < header || at + size > len) break
            boxes += Box(type, at, size, header)
            at += size
        }
        return boxes
    }

    // Writes in place when moov is the last top-level box; false means declined and
    // the caller falls back to the rewrite path.
    private fun writeMp4InPlace(file: File, tags: Tags) = RandomAccessFile(file, "rw").use { raf ->
        val boxes = topLevel(raf)
        // An empty box list or a last box that is not moov, or one that stops short of the file's
        // end, declines the in-place path.
        val moov = boxes.lastOrNull() ?: return@use false
        if (moov.type != "moov" || moov.offset + moov.size != raf.length()) return@use false
        // moov over 64 MiB is declined, which also keeps the toInt() byte array size in range.
        if (moov.size > 64 * 1024 * 1024) return@use false
        // Fragmented files are left to the rewrite path.
        if (boxes.any { it.type == "moof" }) return@use false
        val oldMoov = ByteArray(moov.size.toInt()).also {
            raf.seek(moov.offset)
            raf.readFully(it)
        }
        val newMoov = rebuildMoov(oldMoov, moov.header, ilst(tags))
        try {
            raf.seek(moov.offset)
            raf.write(newMoov)
            // setLength trims leftover bytes when the new moov is shorter; a longer one has already
            // grown the file by the write.
            raf.setLength(moov.offset + newMoov.size)
        } catch (e: Exception) {
            // Put the original moov back so the file is whole again before the error propagates.
            raf.seek(moov.offset)
            raf.write(oldMoov)
            raf.setLength(moov.offset + oldMoov.size)
            throw e
        }
        true
    }

    private fun writeMp4(src: File, dest: File, tags: Tags) = RandomAccessFile(src, "r").use { raf ->
        val boxes = topLevel(raf)
        val oldMoov = boxes.find { it.type == "moov" } ?: return@use false
        if (oldMoov.size > 64 * 1024 * 1024) return@use false
        val oldMoovBytes = ByteArray(oldMoov.size.toInt()).also {
            raf.seek(oldMoov.offset)
            raf.readFully(it)
        }
        // Media after moov means its chunk offsets lie past moov and move by any change in moov
        // size; media before moov keeps its offsets.
        val mdatAfter = boxes.any { (it.type == "mdat" || it.type == "moof") && it.offset > oldMoov.offset }
        // Fragment and sidx offsets are not rebased here: decline when the first
        // fragment uses absolute offsets or a sidx precedes moov.
        if (boxes.any { it.type == "moof" } &&
            fragmentsUseAbsoluteOffsets(raf, boxes.first { it.type == "moof" })
        ) return@use false
        if (boxes.any { it.type == "sidx" && it.offset < oldMoov.offset }) return@use false

        val newMoov = rebuildMoov(oldMoovBytes, oldMoov.header, ilst(tags))
        // growth is signed: dropping a large old udta can shrink moov and shift offsets backwards.
        val growth = (newMoov.size - oldMoovBytes.size).toLong()
        if (mdatAfter && growth != 0L) shiftChunkOffsets(newMoov, growth)
        dest.outputStream().buffered(64 * 1024).use { out ->
            copyRange(raf, out, 0L, oldMoov.offset)
            out.write(newMoov)
            copyRange(raf, out, oldMoov.offset + oldMoov.size, raf.length())
        }
        true
    }

    private fun rebuildMoov(moov: ByteArray, header: Int, ilst: ByteArray): ByteArray {
        // Drop any existing udta, append ours inside a minimal meta/hdlr.
        val children = ByteArrayOutputStream()
        // Child boxes start after the moov header, 8 or 16 bytes depending on the size field form.
        var at = header
        while (at + 8 <= moov.size) {
            val size = u32(moov, at).toInt()
            // A malformed child stops the scan, so it and any later children are left out of the
            // rebuilt moov.
            if (size < 8 || at + size > moov.size) break
            // Every udta is skipped and other children are copied unchanged; the new udta always
            // ends up last.
            if (String(moov, at + 4, 4, Charsets.ISO_8859_1) != "udta") children.write(moov, at, size)
            at += size
        }
        val hdlr = box("hdlr", ByteArray(8) + "mdirappl".toByteArray(Charsets.ISO_8859_1) + ByteArray(9))
        // meta is a full box: version+flags (4 bytes) precede its children.
        val meta = box("meta", ByteArray(4) + hdlr + ilst)
        children.write(box("udta", meta))
        return box("moov", children.toByteArray())
    }

    // True when the first tfhd in the moof has the base-data-offset-present flag
    // (0x000001): such fragments point at absolute file offsets, which this writer
    // does not rebase.
    private fun fragmentsUseAbsoluteOffsets(raf: RandomAccessFile, moof: Box): Boolean {
        // Only the first 4 KiB of the fragment are searched for tfhd.
        val bytes = ByteArray(kotlin.math.min(moof.size, 4096L).toInt()).also {
            raf.seek(moof.offset)
            raf.readFully(it)
        }
        var at = 0
        // The bound keeps the version and flag bytes after the tfhd type inside the buffer.
        while (at < bytes.size - 12) {
            if (String(bytes, at, 4, Charsets.ISO_8859_1) == "tfhd") {
                // Bytes at+4 to at+7 hold version and three flag bytes, so at+7 holds the lowest
                // flag bits.
                return bytes[at + 7].toInt() and 0x01 != 0
            }
            at++
        }
        return false
    }

    /**
     * Starts at 8, after the moov header written by box(), which is always 8 bytes.
     */
    private fun shiftChunkOffsets(moov: ByteArray, delta: Long) = shiftChunkOffsetsWalk(moov, delta, 8, moov.size)

    private fun putInt(b: ByteArray, at: Int, v: Long) {
        // Writes the low 32 bits of v big-endian; higher bits are dropped.
        for (i in 0 until 4) b[at + i] = (v ushr (24 - 8 * i)).toByte()
    }

    private fun shiftChunkOffsetsWalk(moov: ByteArray, delta: Long, from: Int, to: Int) {
        var at = from
        while (at + 8 <= to) {
            val size = u32(moov, at).toInt()
            if (size < 8 || at + size > to) return
            when (String(moov, at + 4, 4, Charsets.ISO_8859_1)) {
                "trak", "mdia", "minf", "stbl" -> shiftChunkOffsetsWalk(moov, delta, at + 8, at + size)
                "stco" -> {
                    // After the 8-byte header and 4 bytes of version and flags comes the entry
                    // count, then 4-byte offsets from at+16; growth 400 turns an entry of 5000
                    // into 5400.
                    val count = u32(moov, at + 12).toInt()
                    for (i in 0 until count) {
                        val p = at + 16 + 4 * i
                        putInt(moov, p, u32(moov, p) + delta)
                    }
                }
                "co64" -> {
                    val count = u32(moov, at + 12).toInt()
                    for (i in 0 until count) {
                        val p = at + 16 + 8 * i
                        // co64 entries are 64-bit; the value is rebuilt from two unsigned halves,
                        // shifted, then written back as high and low words.
                        val v = (u32(moov, p) shl 32) or u32(moov, p + 4)
                        putInt(moov, p, (v + delta) ushr 32)
                        putInt(moov, p + 4, (v + delta) and 0xffffffffL)
                    }
                }
            }
            at += size
        }
    }

    private fun copyRange(raf: RandomAccessFile, out: BufferedOutputStream, from: Long, to: Long) {
        raf.seek(from)
        val buf = ByteArray(64 * 1024)
        var at = from
        while (at < to) {
            // Each read asks for at most the bytes left before to, so nothing past the range is
            // copied.
            val n = raf.read(buf, 0, minOf(buf.size.toLong(), to - at).toInt())
            // A premature end of file stops the copy silently with a shorter output.
            if (n < 0) break
            out.write(buf, 0, n)
            at += n
        }
    }
}
