package writer

/** A growable byte buffer. */
class Segment {
    private var bytes = ByteArray(64)
    var size: Int = 0
        private set

    fun write(source: ByteArray, offset: Int = 0, count: Int = source.size) {
        if (size + count > bytes.size) bytes = bytes.copyOf(maxOf(bytes.size * 2, size + count))
        System.arraycopy(source, offset, bytes, size, count)
        size += count
    }

    /** Appends this segment's bytes to [target]. */
    fun writeTo(target: Segment) = target.write(bytes, 0, size)

    fun toByteArray(): ByteArray = bytes.copyOf(size)
}

/** Writes into a current buffer; [length] counts the bytes written into it. */
class BufferWriter {
    var buffer: Segment = Segment()
    var length: Int = 0
}

/** A position in a [BufferWriter] and the number of saved buffers when it was taken. */
class Mark(val writer: BufferWriter) {
    var position: Int = 0
    var depth: Int = 0
}
