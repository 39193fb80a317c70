package app.wrapper

import android.content.Context
import android.util.AtomicFile
import app.mms4.EncodedStringValue
import app.mms4.InvalidHeaderValueException
import java.io.File

/**
 * Chosen by [kind]. Kind 20 holds the headers of one MMS PDU by their well-known field token:
 * octet values (0 when absent), long values (-1 when absent), byte strings, and encoded strings,
 * of which the recipient fields 0x81, 0x82 and 0x97 hold several. Kind 6 holds the contact metadata
 * cache's file as its [value].
 */
class Wrapper(@JvmField val value: Any?, @JvmField val kind: Int) {
    constructor(kind: Int) : this(null, kind)

    constructor(context: Context, kind: Int) : this(
        when (kind) {
            6 -> AtomicFile(File(context.noBackupFilesDir, "contact_metadata_cache"))
            // The incoming MMS graph's wrapper (AppComponents) holds the application context.
            17 -> context.applicationContext
            else -> throw IllegalArgumentException("Unknown wrapper kind $kind")
        },
        kind,
    )

    /** The view a timeline row holder wraps (DateHeaderHolder reads it). */
    constructor(value: Any) : this(value, 0)

    private val values = HashMap<Int, Any>()

    fun getIntHeader(field: Int): Int = values[field] as? Int ?: 0

    /**
     * Yes/no fields take only 0x80 and 0x81, the message type 0x80 to 0x97, the priority 0x80 to
     * 0x82, the status 0x80 to 0x87, and response and retrieve statuses a high octet.
     */
    fun setOctetHeader(value: Int, field: Int) {
        val valid = when (field) {
            0x86, 0x90, 0x91, 0x94, 0x9B, 0xA2 -> value == 0x80 || value == 0x81
            0x8C -> value in 0x80..0x97
            0x8F -> value in 0x80..0x82
            0x95 -> value in 0x80..0x87
            0x92, 0x99 -> value in 0x80..0xFF
            else -> true
        }
        if (!valid) throw InvalidHeaderValueException("Invalid octet value $value for header $field")
        values[field] = value
    }

    fun getLongHeader(field: Int): Long = values[field] as? Long ?: -1L

    fun setLongHeader(field: Int, value: Long) {
        values[field] = value
    }

    fun getByteArrayHeader(field: Int): ByteArray? = values[field] as? ByteArray

    fun setByteArrayHeader(value: ByteArray?, field: Int) {
        values[field] = checkNotNull(value) { "null byte-array header $field" }
    }

    fun getHeaderField(field: Int): EncodedStringValue? = when (val value = values[field]) {
        is EncodedStringValue -> value
        is ArrayList<*> -> value.firstOrNull() as EncodedStringValue?
        else -> null
    }

    fun setHeaderField(value: EncodedStringValue?, field: Int) {
        values[field] = value ?: throw NullPointerException("null encoded-string header $field")
    }

    fun getHeaderFields(field: Int): Array<EncodedStringValue>? =
        (values[field] as? ArrayList<*>)?.map { it as EncodedStringValue }?.toTypedArray()

    fun appendEncodedStringHeader(value: EncodedStringValue?, field: Int) {
        if (value == null) throw NullPointerException("null encoded-string header $field")
        @Suppress("UNCHECKED_CAST")
        (values.getOrPut(field) { ArrayList<EncodedStringValue>() } as ArrayList<EncodedStringValue>).add(value)
    }
}
