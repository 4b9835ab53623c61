/*
 * Pulls the package name, version name and code, and min and target SDK out of the compiled binary
 * manifest inside an APK. readFromApk loads the manifest entry into memory and hands the bytes to
 * parse. parse checks the outer XML chunk, builds a string pool from the chunk right after it,
 * then walks the remaining chunks, reading attributes only from start-element chunks named
 * manifest or uses-sdk. Every helper moves the position of one shared ByteBuffer, so each read
 * first seeks to an absolute offset. Most out-of-range data yields null or an empty string rather
 * than a parse error.
 */
package ru.quanoro.installer.analyze

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

/**
 * Read a handful of fields straight from the binary AndroidManifest.xml inside
 * an APK, without any third-party parser. We only need version/sdk pairs and can
 * walk the AXML chunks far enough to get them. This is best-effort: malformed
 * manifest data yields null rather than a parse error.
 */
object AndroidManifestLite {

    /**
     * Each field stays null unless its attribute is found with a usable value type.
     */
    data class Fields(
        val packageName: String?,
        val versionName: String?,
        val versionCode: Long?,
        val minSdk: Int?,
        val targetSdk: Int?,
    )

    fun readFromApk(apk: File): Fields? {
        /**
         * use closes the zip on every path, including the early null returns.
         */
        ZipFile(apk).use { zip ->
            val entry = zip.getEntry("AndroidManifest.xml") ?: return null
            // Guard against absurd entries.
            if (entry.size > 8 * 1024 * 1024) return null
            // The whole entry is read into memory; an unknown size of -1 passes the 8 MiB check
            // above.
            val bytes = zip.getInputStream(entry).use { it.readBytes() }
            return parse(bytes)
        }
    }

    internal fun parse(data: ByteArray): Fields? {
        if (data.size < 16) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val outerType = buf.short.toInt() and 0xFFFF
        val outerHeader = buf.short.toInt() and 0xFFFF
        val outerSize = buf.int // total file size
        // The outer header is read as u16 type, u16 header size and u32 total size; masking with
        // 0xFFFF keeps the u16 values unsigned.
        if (outerType != 0x0003) return null                 // not RES_XML_TYPE
        // A declared size smaller than the array is accepted, because the chunk loop below is
        // bounded by data.size, not outerSize.
        if (outerHeader < 8 || outerSize > data.size) return null

        var pos = outerHeader
        // The string pool must directly follow the XML header.
        val pool = readStringPool(buf, pos) ?: return null
        // Element chunks are assumed to start immediately after the pool, at its declared size.
        pos += pool.chunkSize

        var packageName: String? = null
        var versionName: String? = null
        var versionCode: Long? = null
        var minSdk: Int? = null
        var targetSdk: Int? = null

        while (pos + 8 <= data.size) {
            buf.position(pos)
            val type = buf.short.toInt() and 0xFFFF
            val headerSize = buf.short.toInt() and 0xFFFF
            val size = buf.int
            // Requiring size >= 8 guarantees that pos advances on every pass. A bad chunk ends the
            // walk but keeps any fields already found.
            if (size < 8 || pos + size > data.size) break

            when (type) {
                0x0102 -> { // RES_XML_START_ELEMENT_TYPE
                    // The 20 bytes after the header hold ns, name, attrStart, attrSize and
                    // attrCount, so they must fit inside this chunk.
                    if (headerSize >= 16 && pos + headerSize + 20 <= pos + size) {
                        val nodeBase = pos + headerSize
                        buf.position(nodeBase + 4) // skip ns
                        val nameIdx = buf.int
                        val elementName = pool.get(nameIdx)

                        // attrExt: ns, name, attrStart, attrSize, attrCount, ...
                        buf.position(nodeBase + 8)
                        // attrStart is relative to nodeBase, and attrSize is the stride between
                        // attribute records.
                        val attrStart = buf.short.toInt() and 0xFFFF
                        val attrSize = buf.short.toInt() and 0xFFFF
                        val attrCount = buf.short.toInt() and 0xFFFF
                        // A stride under 20 cannot hold a full attribute record, so the whole
                        // element is skipped.
                        if (attrSize < 20) { pos += size; continue }

                        if (elementName == "manifest") {
                            for (i in 0 until attrCount) {
                                val a = parseAttr(nodeBase, attrStart, attrSize, pos, size, buf, pool, i) ?: continue
                                when (a.first) {
                                    "package" -> packageName = a.second as? String
                                    "versionName" -> versionName = a.second as? String
                                    "versionCode" -> versionCode = a.second.intValue()
                                }
                            }
                        } else if (elementName == "uses-sdk") {
                            for (i in 0 until attrCount) {
                                val a = parseAttr(nodeBase, attrStart, attrSize, pos, size, buf, pool, i) ?: continue
                                when (a.first) {
                                    "minSdkVersion" -> minSdk = a.second.intValue()?.toInt()
                                    "targetSdkVersion" -> targetSdk = a.second.intValue()?.toInt()
                                }
                            }
                        }
                    }
                }
            }
            pos += size
        }

        // Null is returned only when there is neither a non-blank package nor a minSdk.
        if (packageName.isNullOrBlank() && minSdk == null) return null
        return Fields(packageName, versionName, versionCode, minSdk, targetSdk)
    }

    /** Attribute name with its value as String or boxed Int, or null when the attribute is unusable. */
    private fun parseAttr(
        nodeBase: Int,
        attrStart: Int,
        attrSize: Int,
        chunkStart: Int,
        chunkSize: Int,
        buf: ByteBuffer,
        pool: StringPool,
        index: Int
    ): Pair<String, Any?>? {
        // Example: nodeBase 100, attrStart 20, attrSize 20 and index 2 give abs 160, so bytes
        // 160..179 must lie inside the chunk.
        val abs = nodeBase + attrStart + index * attrSize
        if (abs + 20 > chunkStart + chunkSize) return null
        buf.position(abs + 4) // skip ns
        val nameIdx = buf.int
        val name = pool.get(nameIdx) ?: return null
        // rawValue string index
        val rawValueIdx = buf.int
        // typedValue: u16 size, u8 res, u8 dataType, u32 data
        buf.position(abs + 15)
        val dataType = buf.get().toInt() and 0xFF
        val data = buf.int
        val value: Any? = when (dataType) {
            // For a string, data is normally the pool index; a negative value falls back to the
            // rawValue index.
            0x03 -> pool.get(if (data >= 0) data else rawValueIdx) // TYPE_STRING
            0x10, 0x11 -> data // TYPE_INT_DEC / HEX
            else -> null
        }
        return name to value
    }

    /**
     * An Int is widened as unsigned 32-bit. A String counts only if it parses as a whole decimal
     * number.
     */
    private fun Any?.intValue(): Long? = when (this) {
        is Int -> this.toLong() and 0xFFFFFFFFL
        is String -> this.toLongOrNull()
        else -> null
    }

    /**
     * chunkSize is kept so parse can jump past the pool. An out-of-range index yields null.
     */
    private class StringPool(val chunkSize: Int, private val strings: List<String>) {
        operator fun get(index: Int): String? = strings.getOrNull(index)
    }

    private fun readStringPool(buf: ByteBuffer, pos: Int): StringPool? {
        if (pos + 28 > buf.limit()) return null
        buf.position(pos)
        val type = buf.short.toInt() and 0xFFFF
        val headerSize = buf.short.toInt() and 0xFFFF
        val chunkSize = buf.int
        // The 28-byte header holds type, header size, chunk size, string count, style count, flags
        // and the strings offset.
        if (type != 0x0001 || headerSize < 28 || pos + chunkSize > buf.limit()) return null

        val stringCount = buf.int
        buf.int // styleCount
        val flags = buf.int
        val stringsStart = buf.int
        // The 50,000 cap bounds allocation and keeps stringCount * 4 far from overflow.
        if (stringCount < 0 || stringCount > 50_000) return null

        // Flag 0x100 selects UTF-8 encoding; otherwise strings are UTF-16LE.
        val utf8 = (flags and 0x100) != 0
        val offsetsBase = pos + headerSize
        if (offsetsBase + stringCount * 4 > pos + chunkSize) return null

        val out = ArrayList<String>(stringCount)
        for (i in 0 until stringCount) {
            buf.position(offsetsBase + i * 4)
            val off = buf.int
            val strPos = pos + stringsStart + off
            // An out-of-chunk offset adds an empty string, so later indexes still line up with the
            // pool.
            if (strPos < pos || strPos >= pos + chunkSize) { out.add(""); continue }
            val s = if (utf8) readUtf8(buf, strPos, pos + chunkSize) else readUtf16(buf, strPos, pos + chunkSize)
            out.add(s)
        }
        return StringPool(chunkSize, out)
    }

    /**
     * Returns the length and the position just after it. With the high bit set, two bytes are
     * used: 0x81 0x05 gives (0x01 shl 8) or 0x05 = 261, and the next position is at + 2.
     */
    private fun decodeLength8(buf: ByteBuffer, at: Int, limit: Int): Pair<Int, Int>? {
        if (at >= limit) return null
        buf.position(at)
        var b0 = buf.get().toInt() and 0xFF
        if (b0 and 0x80 != 0) {
            if (at + 1 >= limit) return null
            val b1 = buf.get().toInt() and 0xFF
            b0 = ((b0 and 0x7F) shl 8) or b1
            return b0 to (at + 2)
        }
        return b0 to (at + 1)
    }

    private fun readUtf8(buf: ByteBuffer, start: Int, limit: Int): String {
        // UTF-8 entries store a character count, then a byte count; only the byte count is used
        // for decoding.
        val (_, afterChars) = decodeLength8(buf, start, limit) ?: return ""
        val (byteLen, afterLen) = decodeLength8(buf, afterChars, limit) ?: return ""
        if (afterLen + byteLen > limit) return ""
        val arr = ByteArray(byteLen)
        buf.position(afterLen)
        buf.get(arr)
        return String(arr, Charsets.UTF_8)
    }

    private fun readUtf16(buf: ByteBuffer, start: Int, limit: Int): String {
        if (start + 2 > limit) return ""
        buf.position(start)
        var units = buf.short.toInt() and 0xFFFF
        var after = start + 2
        // With the high bit set, two u16 units form a 31-bit length: 0x8001 then 0x0002 gives
        // 65538 units.
        if (units and 0x8000 != 0) {
            if (after + 2 > limit) return ""
            val hi = buf.short.toInt() and 0xFFFF
            units = ((units and 0x7FFF) shl 16) or hi
            after = start + 4
        }
        // The multiply is done in Long so that a huge unit count cannot overflow before the bounds
        // check.
        if (units.toLong() * 2 > (limit - after).toLong()) return ""
        val byteLen = units * 2
        val arr = ByteArray(byteLen)
        buf.position(after)
        buf.get(arr)
        return String(arr, Charsets.UTF_16LE)
    }
}
