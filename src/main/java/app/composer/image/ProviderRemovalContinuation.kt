/*
 * Reads a provider body for a lease reservation and stops promptly when the coroutine is
 * cancelled. run checks the lease store first and reads only for a LeaseHandle owned by the same
 * reservation; other lookups map to fixed outcomes. The URI is opened with a CancellationSignal
 * tied to the Job. readBody then streams it in chunks up to maxBodyBytes plus one. The result
 * becomes an error or goes to resolveResult with the store and lease.
 */
package app.composer.image

import android.net.Uri
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

private const val READ_CHUNK_SIZE = 32_768

/**
 * Looks up the lease for the reservation and, when it is a matching handle, reads at most
 * `maxBodyBytes` from the provider URI and passes the bytes on.
 */
class ProviderRemovalContinuation internal constructor(
    private val store: ImageLeaseStore,
    private val key: LeaseReservation,
    private val environment: ComposerImageProvider,
    private val uri: Uri,
) {
    suspend fun run(): Any {
        // Stops before any store lookup if the coroutine is already cancelled.
        coroutineContext.ensureActive()
        val lookup = store.lookupLease(key.ownerKey)
        if (lookup !is SyncResult) {
            return when (lookup) {
                AbsentOutcome -> environment.wrapResult(NoResultOutcome)
                ConflictOutcome -> environment.wrapResult(ComposerDraft)
                NoStoreOutcome -> environment.wrapResult(ErrorOutcome)
                is BlobMissingState -> environment.wrapResult(PrivateBlobMissing(lookup.state))
                is BlobCorruptState -> environment.wrapResult(PrivateBlobCorrupt(lookup.state))
                else -> environment.errorResult(LookupFailed)
            }
        }

        val request = lookup.state
        if (request !is LeaseHandle) {
            // A completed lease is returned directly only for this same reservation; any other
            // non-handle state yields a draft.
            if (request is CompletedLease && request.reservation == key) {
                return CompletedLeaseResult(request)
            }
            return environment.wrapResult(ComposerDraft)
        }
        if (request.reservation != key) {
            return environment.wrapResult(ComposerDraft)
        }
        val maxBytes = environment.maxBodyBytes
        val signal = CancellationSignal()
        // Job completion cancels the signal so a blocking open can abort; the registration is
        // disposed in finally once the open ends.
        val cancellationRegistration = coroutineContext[Job]?.invokeOnCompletion {
            signal.cancel()
        }

        var openFailure: ReadFailure = OpenFailed
        val descriptor = try {
            environment.contentResolver.openFileDescriptor(uri, "r", signal)
        } catch (ignored: OperationCanceledException) {
            // Rethrows if this coroutine was cancelled; only a cancel while the Job is still
            // active is reported as ReadInterrupted.
            coroutineContext.ensureActive()
            openFailure = ReadInterrupted
            null
        } catch (ignored: FileNotFoundException) {
            null
        } catch (ignored: SecurityException) {
            null
        } catch (ignored: IllegalArgumentException) {
            null
        } catch (ignored: IOException) {
            null
        } catch (ignored: RuntimeException) {
            null
        } finally {
            cancellationRegistration?.dispose()
        }

        // Any caught open failure leaves a null descriptor, which becomes ReadFailed with the
        // recorded reason.
        val body: PartResult = descriptor?.readBody(maxBytes) ?: ReadFailed(openFailure)

        return when (body) {
            // An empty body, ended before any byte, is reported as a callback conflict.
            ImageBlobState -> environment.errorResult(CallbackConflict)
            is ReadFailed -> environment.errorResult(body.reason)
            is TooLargeObserved -> environment.errorResult(
                BodyTooLarge(body.observedBytes, environment.maxBodyBytes.toLong()),
            )
            is ReadyBytes -> environment.resolveResult(store, request, body.bytes)
        }
    }

    /** Reads up to one byte past [maxBytes] so an oversized body can be told apart from a full one. */
    private suspend fun ParcelFileDescriptor.readBody(maxBytes: Int): PartResult {
        val stream = ParcelFileDescriptor.AutoCloseInputStream(this)
        // Closing the stream on Job completion unblocks a pending read.
        val streamRegistration = coroutineContext[Job]?.invokeOnCompletion {
            stream.close()
        }
        try {
            return try {
                stream.use { input ->
                    val initialCapacity = minOf(maxBytes, 65_536)
                    val output = ByteArrayOutputStream(initialCapacity)
                    val chunk = ByteArray(READ_CHUNK_SIZE)
                    // Example: maxBytes 100 gives readLimit 101; a body of 101 or more bytes ends
                    // the loop as TooLargeObserved(101), while a 100-byte body reaches end of
                    // stream as ReadyBytes.
                    val readLimit = maxBytes + 1
                    var total = 0
                    while (total < readLimit) {
                        coroutineContext.ensureActive()
                        val requested = minOf(chunk.size, readLimit - total)
                        val read = input.read(chunk, 0, requested)
                        if (read == -1) {
                            if (total == 0) {
                                return ImageBlobState
                            }
                            return ReadyBytes(output.toByteArray())
                        }
                        // A zero-byte read adds nothing and the loop reads again.
                        if (read != 0) {
                            output.write(chunk, 0, read)
                            total += read
                        }
                    }
                    return TooLargeObserved(total.toLong())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (ignored: IOException) {
                // Rethrows if cancelled, so a close triggered by cancellation surfaces as
                // cancellation rather than ReadInterrupted; the other two handlers do the same.
                coroutineContext.ensureActive()
                ReadFailed(ReadInterrupted)
            } catch (ignored: SecurityException) {
                coroutineContext.ensureActive()
                ReadFailed(ReadInterrupted)
            } catch (ignored: RuntimeException) {
                coroutineContext.ensureActive()
                ReadFailed(ReadInterrupted)
            }
        } finally {
            streamRegistration?.dispose()
        }
    }
}
