package mms.staging

/** Width and height of a JPEG image, in pixels, read from its frame header. */
data class JpegMetadata(val width: Int, val height: Int)

/** Reads the frame size of JPEG bytes; anything that is not a well-formed JPEG gives null. */
object JpegParser {
    fun parse(mimeType: String?, bytes: ByteArray): JpegMetadata? {
        if (mimeType != "image/jpeg") return null
        if (bytes.size < 4 || u8(bytes, 0) != 0xFF || u8(bytes, 1) != 0xD8) return null
        var offset = 2
        while (offset + 4 <= bytes.size) {
            if (u8(bytes, offset) != 0xFF) return null
            val marker = u8(bytes, offset + 1)
            // Fill bytes before a marker.
            if (marker == 0xFF) { offset++; continue }
            // Markers without a length field.
            if (marker == 0x01 || marker in 0xD0..0xD7) { offset += 2; continue }
            // End of image or start of scan before any frame header.
            if (marker == 0xD9 || marker == 0xDA) return null
            val length = u16(bytes, offset + 2)
            if (length < 2 || offset + 2 + length > bytes.size) return null
            val isFrame = marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC
            if (isFrame) {
                if (length < 7) return null
                val height = u16(bytes, offset + 5)
                val width = u16(bytes, offset + 7)
                return if (width > 0 && height > 0) JpegMetadata(width, height) else null
            }
            offset += 2 + length
        }
        return null
    }

    fun dimensions(mimeType: String?, bytes: ByteArray): JpegMetadata? = parse(mimeType, bytes)

    private fun u8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

    private fun u16(bytes: ByteArray, index: Int): Int = (u8(bytes, index) shl 8) or u8(bytes, index + 1)
}
