/*
 * Finds the video stream of an MPEG transport stream file and builds one 188-byte packet for it
 * whose PES payload holds only an access unit delimiter. closingPacket reads the head of the file
 * and asks videoStream for the video PID and stream type. videoStream scans packets in order: it
 * must see the PAT before the PMT, because it only learns the PMT PID from the PAT.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.io.FileInputStream

/**
 * Builds a single MPEG-TS packet carrying a PES that holds only an access unit
 * delimiter, addressed to the stream's video PID. The PID and codec are found by
 * parsing the PAT/PMT in the first 2 MiB of the file, nothing hardcoded.
 * Returns null when no AVC or HEVC stream is found.
 */
internal object TsTail {
    private const val PACKET = 188

    fun closingPacket(file: File): ByteArray? {
        // The buffer is capped at 2 MiB, so the size always fits in an Int and a large file is
        // never loaded whole.
        val head = FileInputStream(file).use { input ->
            ByteArray(minOf(file.length(), 2L * 1024 * 1024).toInt()).also(input::read)
        }
        val (pid, type) = videoStream(head) ?: return null
        val aud = when (type) {
            0x1b -> byteArrayOf(0, 0, 0, 1, 0x09, 0xf0.toByte())  // H.264 AUD nal
            0x24 -> byteArrayOf(0, 0, 0, 1, 0x46, 0x01, 0x50)     // H.265 AUD nal
            else -> return null
        }
        val body = byteArrayOf(0, 0, 1, 0xe0.toByte(), 0, 0, 0x80.toByte(), 0, 0) + aud
        // PES header: 0x80 at offset 6 holds the marker bits; flags at offset 7 are 0,
        // so no PTS/DTS and an empty optional header.
        val stuff = 183 - body.size
        val packet = ByteArray(PACKET)
        packet[0] = 0x47
        // 0x40 sets payload_unit_start_indicator because the PES starts in this packet; the low
        // five bits carry the top of the 13-bit PID.
        packet[1] = (0x40 or (pid shr 8 and 0x1f)).toByte()
        packet[2] = (pid and 0xff).toByte()
        packet[3] = 0x30  // AFC 3 = adaptation field, then payload
        // The adaptation field length counts the flags byte plus the stuffing. For H.264 the body
        // is 9 + 6 = 15 bytes, so stuff = 168 and 4 + 1 + 168 + 15 = 188.
        packet[4] = stuff.toByte()
        // packet[5] is the adaptation flags byte, left at zero. The bytes after it up to the body
        // are 0xff stuffing.
        if (stuff > 0) { packet[5] = 0; for (i in 6 until 5 + stuff) packet[i] = 0xff.toByte() }
        var cursor = 5 + stuff
        body.copyInto(packet, cursor)
        return packet
    }

    // Walks PAT/PMT sections to the first video stream (AVC or HEVC); returns its PID and stream type.
    internal fun videoStream(data: ByteArray): Pair<Int, Int>? {
        var pmtPid = -1
        var packetStart = 0
        while (packetStart + PACKET <= data.size) {
            // If a byte is not the sync byte, the scan moves on by a single byte until it finds
            // one again.
            if (data[packetStart] != 0x47.toByte()) { packetStart++; continue }
            val unitStart = data[packetStart + 1].toInt() and 0x40 != 0
            val pid = ((data[packetStart + 1].toInt() and 0x1f) shl 8) or (data[packetStart + 2].toInt() and 0xff)
            val afc = (data[packetStart + 3].toInt() shr 4) and 3
            var cursor = packetStart + 4
            if (afc and 2 != 0) cursor += 1 + (data[cursor].toInt() and 0xff)
            if (afc and 1 != 0 && unitStart && cursor < packetStart + PACKET) {
                // This skips the pointer field, so the cursor lands on the table_id.
                cursor += 1 + (data[cursor].toInt() and 0xff)
                val packetEnd = packetStart + PACKET
                if (pid == 0 && pmtPid < 0 && cursor + 8 < packetEnd && data[cursor].toInt() == 0) {
                    // section_length counts the bytes that follow it, including the 4-byte CRC.
                    // Subtracting 4 drops the CRC, and the clamp keeps the read inside this
                    // packet.
                    val sectionEnd = minOf(packetEnd, cursor + 3 + (((data[cursor + 1].toInt() and 0x0f) shl 8) or (data[cursor + 2].toInt() and 0xff)) - 4)
                    var entry = cursor + 8
                    while (entry + 4 <= sectionEnd) {
                        val program = ((data[entry].toInt() and 0xff) shl 8) or (data[entry + 1].toInt() and 0xff)
                        // Program number 0 points to the network PID, so the first non-zero
                        // program supplies the PMT PID.
                        if (program != 0) { pmtPid = ((data[entry + 2].toInt() and 0x1f) shl 8) or (data[entry + 3].toInt() and 0xff); break }
                        entry += 4
                    }
                } else if (pid == pmtPid && cursor + 12 < packetEnd && data[cursor].toInt() == 2) {
                    val sectionEnd = minOf(packetEnd, cursor + 3 + (((data[cursor + 1].toInt() and 0x0f) shl 8) or (data[cursor + 2].toInt() and 0xff)) - 4)
                    // The fixed PMT header is 12 bytes, followed by program_info_length bytes of
                    // descriptors.
                    var entry = cursor + 12 + (((data[cursor + 10].toInt() and 0x0f) shl 8) or (data[cursor + 11].toInt() and 0xff))
                    while (entry + 5 <= sectionEnd) {
                        val type = data[entry].toInt() and 0xff
                        val es = ((data[entry + 1].toInt() and 0x1f) shl 8) or (data[entry + 2].toInt() and 0xff)
                        when (type) {
                            0x1b, 0x24 -> return es to type  // AVC, HEVC
                        }
                        // Each stream entry is 5 bytes plus its ES_info_length bytes of
                        // descriptors.
                        entry += 5 + (((data[entry + 3].toInt() and 0x0f) shl 8) or (data[entry + 4].toInt() and 0xff))
                    }
                }
            }
            packetStart += PACKET
        }
        return null
    }
}
