/*
 * Reads, writes, copies and compares the raw bytes of one MMS part through a ContentResolver, with
 * payloads capped at MAX_MMS_PART_BINARY_SIZE. Every method first requires a content-scheme URI,
 * then opens exactly the streams it needs and closes them with use on every path. The read and
 * copy loops move data in DEFAULT_BUFFER_SIZE chunks and never ask for more than one byte past the
 * cap, so an oversized stream ends in SizeLimitException. The suspend variants call ensureActive
 * before opening a stream and between chunks. The projection and sort order shape the provider
 * queries that find part rows.
 */
package app.mms2

import android.content.ContentResolver
import android.net.Uri
import android.provider.Telephony
import app.messages.MessagingUtils
import kotlinx.coroutines.ensureActive
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.coroutineContext

/**
 * Largest accepted payload, 8 * 1024 * 1024 = 8,388,608 bytes; a part of exactly this size passes,
 * and one byte more throws SizeLimitException.
 */
internal const val MAX_MMS_PART_BINARY_SIZE: Int = 8 * 1024 * 1024

/**
 * Count-bounded binary transfer for one MMS part.
 *
 * These helpers never acquire the provider lock. They only read or write one already-resolved
 * part URI and check the byte count at each chunk, so a provider stream cannot force unbounded
 * memory growth. Destination bytes may have changed before cancellation or a later failure, so
 * callers must verify or replace them.
 */
internal object MmsPartIo {

    /**
     * Projection for part queries: the row id plus the text column cut by SQLite substr to its
     * first 32,769 characters, returned under the alias app_inline_text_preview.
     */
    val PART_PROJECTION = arrayOf(
        Telephony.Mms.Part._ID,
        "substr(text,1,32769) AS app_inline_text_preview"
    )

    /**
     * Throws IllegalArgumentException unless the scheme is exactly "content"; a URI with a null
     * scheme is rejected too, before any provider call.
     */
    fun requireContentUri(uri: Uri) {
        require(uri.scheme == "content") {
            "MMS provider binary parts require a content URI"
        }
    }

    /**
     * Orders rows by seq and breaks ties by _id; the trailing LIMIT 129 caps the rows only where
     * the provider places this string at the end of its SQL.
     */
    fun buildPartSortOrder(): String = "seq ASC, _id ASC LIMIT 129"

    /**
     * Blocking read of the whole part into memory; throws FileNotFoundException when the resolver
     * yields no stream, and SizeLimitException once more than the cap has arrived.
     */
    @Throws(IOException::class)
    fun readPartBytes(
        contentResolver: ContentResolver,
        partUri: Uri
    ): ByteArray {
        requireContentUri(partUri)
        val stream = contentResolver.openInputStream(partUri)
            ?: throw FileNotFoundException("MMS provider returned no part input stream")

        return stream.use { input ->
            val output = ByteArrayOutputStream(
                minOf(MAX_MMS_PART_BINARY_SIZE, DEFAULT_BUFFER_SIZE)
            )
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Bytes accepted so far; it never passes the cap without the loop throwing.
            var copied = 0

            while (true) {
                // The request is at most one byte past the cap, so it is never zero: with copied
                // at 8,388,600 it is min(8192, 9) = 9, so an exact-size part reaches EOF and a
                // longer one overshoots by one byte.
                val count = input.read(
                    buffer,
                    0,
                    minOf(buffer.size, (MAX_MMS_PART_BINARY_SIZE + 1) - copied)
                )
                // A negative count is EOF.
                if (count < 0) break
                if (count == 0) {
                    // An InputStream may legitimately report zero bytes. A one-byte probe
                    // distinguishes that contract from EOF without allocating a larger buffer.
                    val probe = input.read()
                    if (probe < 0) break
                    // A probed byte counts toward the cap just like a chunk byte.
                    copied += 1
                    if (copied > MAX_MMS_PART_BINARY_SIZE) {
                        throw SizeLimitException()
                    }
                    output.write(probe)
                    continue
                }
                // The count is raised before the write, so an overflowing chunk throws before it
                // reaches output.
                copied += count
                if (copied > MAX_MMS_PART_BINARY_SIZE) {
                    throw SizeLimitException()
                }
                output.write(buffer, 0, count)
            }

            // The array length equals copied; an empty part yields an empty array.
            output.toByteArray()
        }
    }

    /** Like [readPartBytes], but checks for cancellation before opening the part and on every chunk. */
    suspend fun readPartBytesCancellable(
        resolver: ContentResolver,
        partUri: Uri
    ): ByteArray {
        requireContentUri(partUri)
        coroutineContext.ensureActive()
        val stream = resolver.openInputStream(partUri)
            ?: throw FileNotFoundException("MMS provider returned no part input stream")

        return stream.use { input ->
            val output = ByteArrayOutputStream(
                minOf(MAX_MMS_PART_BINARY_SIZE, DEFAULT_BUFFER_SIZE)
            )
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var copied = 0

            while (true) {
                // A cancellation thrown here drops the partial bytes, and use still closes the
                // stream.
                coroutineContext.ensureActive()
                val count = input.read(
                    buffer,
                    0,
                    minOf(buffer.size, (MAX_MMS_PART_BINARY_SIZE + 1) - copied)
                )
                if (count < 0) break
                if (count == 0) {
                    val probe = input.read()
                    if (probe < 0) break
                    copied += 1
                    if (copied > MAX_MMS_PART_BINARY_SIZE) {
                        throw SizeLimitException()
                    }
                    output.write(probe)
                    continue
                }
                copied += count
                if (copied > MAX_MMS_PART_BINARY_SIZE) {
                    throw SizeLimitException()
                }
                output.write(buffer, 0, count)
            }

            output.toByteArray()
        }
    }

    /**
     * Replaces the part's content in mode "w"; an oversized buffer is rejected before the provider
     * is touched. Cancellation is checked before and after opening and after close, so a cancel
     * seen at the end still throws even though the bytes were already written.
     */
    suspend fun writePartBytes(
        resolver: ContentResolver,
        partUri: Uri,
        buffer: ByteArray
    ) {
        requireContentUri(partUri)

        if (buffer.size > MAX_MMS_PART_BINARY_SIZE) {
            throw SizeLimitException()
        }

        coroutineContext.ensureActive()

        val stream = resolver.openOutputStream(partUri, "w")
            ?: throw FileNotFoundException("MMS provider returned no part output stream")
        stream.use { output ->
            coroutineContext.ensureActive()
            output.write(buffer)
        }

        coroutineContext.ensureActive()
    }

    /**
     * Copy one bounded blob to a distinct content URI and return the number of bytes copied.
     * Cancellation is checked before the provider calls and on every chunk.
     */
    suspend fun copyPartBytes(
        resolver: ContentResolver,
        sourceUri: Uri,
        destinationUri: Uri
    ): Int {
        requireContentUri(sourceUri)
        requireContentUri(destinationUri)
        require(sourceUri != destinationUri) {
            "MMS provider binary copy requires distinct part URIs"
        }
        coroutineContext.ensureActive()
        val source = resolver.openInputStream(sourceUri)
            ?: throw FileNotFoundException("MMS provider returned no source part stream")

        // The source opens first; if the destination yields no stream, use still closes the
        // source.
        return source.use { input ->
            val destination = resolver.openOutputStream(destinationUri, "w")
                ?: throw FileNotFoundException("MMS provider returned no destination part stream")
            destination.use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Chunks go straight to the destination, so when a size or cancellation exception
                // stops the loop, the destination keeps what was written so far, at most the cap.
                var copied = 0

                while (true) {
                    coroutineContext.ensureActive()
                    val count = input.read(
                        buffer,
                        0,
                        minOf(buffer.size, (MAX_MMS_PART_BINARY_SIZE + 1) - copied)
                    )
                    if (count < 0) break
                    if (count == 0) {
                        val probe = input.read()
                        if (probe < 0) break
                        copied += 1
                        if (copied > MAX_MMS_PART_BINARY_SIZE) {
                            throw SizeLimitException()
                        }
                        output.write(probe)
                        continue
                    }
                    copied += count
                    if (copied > MAX_MMS_PART_BINARY_SIZE) {
                        throw SizeLimitException()
                    }
                    output.write(buffer, 0, count)
                }

                // Bytes written, equal to bytes read; 0 for an empty source.
                copied
            }
        }
    }

    /**
     * Checks cancellation once, then returns the ImageMatchResult from
     * MessagingUtils.compareStreamToBytes unchanged; use closes the stream afterwards.
     */
    suspend fun comparePartBytes(
        resolver: ContentResolver,
        partUri: Uri,
        buffer: ByteArray
    ): ImageMatchResult {
        requireContentUri(partUri)
        coroutineContext.ensureActive()
        val stream = resolver.openInputStream(partUri)
            ?: throw FileNotFoundException("MMS provider returned no part input stream")
        return stream.use { input ->
            MessagingUtils.compareStreamToBytes(input, buffer)
        }
    }
}
