package app.composer.image

import android.content.ContentResolver
import android.net.Uri
import com.google.common.io.ByteStreams
import common.Node
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import writer.BufferWriter
import writer.Mark
import writer.Segment
import kotlin.coroutines.coroutineContext

/**
 * Either imports JPEG content URIs into an image journal, or keeps a stack of
 * saved buffers for a [BufferWriter], depending on the constructor used.
 */
internal class ComposerImageProvider {
    // Image journal, or the buffer writer.
    private val subject: Any?

    // Content resolver, or the top of the saved buffer frames.
    private var head: Any?

    // I/O dispatcher, or the frame waiting for copyBuffer().
    private var pending: Any?

    // Largest accepted image in bytes, or the number of saved frames.
    private var count: Int

    constructor(
        contentResolver: ContentResolver?,
        store: LeaseReleaser,
        journal: ImageLeaseStore?,
    ) {
        val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
        head = contentResolver
        pending = ioDispatcher
        // 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB); a larger image is rejected once one byte past
        // the limit is read.
        count = 8 * 1024 * 1024
        subject = journal
    }

    constructor(writer: BufferWriter) {
        subject = writer
        head = null
        pending = null
        count = 0
    }

    suspend fun openImage(
        reservation: LeaseReservation,
        uri: Uri,
        mimeType: String?,
    ): Any {
        if (
            uri.scheme != ContentResolver.SCHEME_CONTENT ||
            uri.authority.isNullOrBlank()
        ) {
            return reject(UnsupportedUri)
        }
        // Exact match: null, "image/png" or "image/jpg" are all rejected.
        if (mimeType != "image/jpeg") {
            return reject(UnsupportedMimeType(mimeType))
        }
        // A null journal yields ImageUnavailable instead of a cast failure.
        val journal = subject as ImageLeaseStore? ?: return reject(ImageUnavailable)
        return try {
            // openInputStream and readBytes block, so the read runs on the I/O dispatcher.
            withContext(pending as CoroutineDispatcher) {
                val resolver = head as ContentResolver?
                val bytes = resolver?.openInputStream(uri)?.use { ByteStreams.limit(it, count + 1L).readBytes() }
                    ?: return@withContext reject(ImageUnavailable)
                if (bytes.size > count) {
                    return@withContext reject(SizeLimitExceededObserved(bytes.size.toLong(), count.toLong()))
                }
                commit(journal, LeaseHandle(reservation), bytes)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reject(ImageUnavailable)
        }
    }

    internal suspend fun commit(journal: ImageLeaseStore, handle: LeaseHandle, bytes: ByteArray): Any {
        // Stops before writing if the coroutine was cancelled during the read.
        coroutineContext.ensureActive()
        return when (val result = journal.leaseAcquire(bytes, handle)) {
            is Committed -> ImportedState(result.state)
            DeniedOutcome -> reject(EmptyImage)
            is SizeLimitExceededActualObserved -> reject(
                SizeLimitExceededObserved(result.actualBytes, result.maximumBytes),
            )
            UndecodableOutcome -> reject(UndecodableImage)
            // Store states become import failures, not image rejections.
            StoreUnavailable, is CapacityExceededRecordsObserved -> fail(StoreUnavailableFailure)
            is ExistingRecordCorrupt -> fail(PrivateBlobCorrupt(result.state))
            ExpiredOutcome -> fail(RevisionConflictFailure)
            LeaseMismatch, MissingLease -> fail(TransactionConflictFailure)
            // OtherOutcome: the store failed.
            else -> reject(ImageUnavailable)
        }
    }

    internal fun fail(failure: ImageBlobState): RejectedState = RejectedState(failure)

    internal fun reject(rejection: RejectionReason): RejectedState =
        RejectedState(SourceState(rejection))

    /** Appends the frame taken by [popBuffer] to the writer's current buffer. */
    fun copyBuffer() {
        // Must follow popBuffer; a null pending throws, so a second call fails.
        val buffer = (pending as Node).value as Segment
        val writer = subject as BufferWriter
        buffer.writeTo(writer.buffer)
        // The popped frame holds the inner buffer and its length, appended to the restored outer
        // one.
        writer.length += (pending as Node).size
        pending = null
    }

    fun mark(): Mark {
        val writer = subject as BufferWriter
        val mark = Mark(writer)
        mark.position = writer.length
        // Records how many frames were saved when the mark was taken.
        mark.depth = count
        return mark
    }

    /** Saves the writer's current buffer and gives it a fresh one. */
    fun newBuffer() {
        // A popped frame awaiting copyBuffer would be lost if another frame were pushed.
        if ((pending as Node?) != null) {
            throw RuntimeException("BUG: Invalid newbuf() before copy()")
        }
        val frame = Node(2)
        frame.value = null
        frame.size = 0
        frame.next = null
        val writer = subject as BufferWriter
        frame.value = writer.buffer
        frame.size = writer.length
        frame.next = head as Node?
        head = frame
        count++
        writer.buffer = Segment()
        writer.length = 0
    }

    /** Restores the last saved buffer and keeps the replaced one for [copyBuffer]. */
    fun popBuffer() {
        val writer = subject as BufferWriter
        val current = writer.buffer
        val length = writer.length
        // Throws when no frame has been saved.
        val frame = head as Node
        writer.buffer = frame.value as Segment
        writer.length = frame.size
        pending = frame
        head = frame.next as Node?
        count--
        frame.value = current
        frame.size = length
    }
}
