/*
 * Serves a staged file read-only through an Android proxy file descriptor and turns I/O failures
 * into errno codes. Each read-side callback checks the closed flag, the cancelled flag and the
 * store's discard state before it touches the file. A released callback gives EBADF, and a
 * cancelled or discarded route gives ECANCELED. The first close, whether it comes from onRelease
 * or a direct call, ends by aborting the route in the store, and a failed open does the same.
 */
package mms.staging

import android.os.CancellationSignal
import android.os.ProxyFileDescriptorCallback
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

internal class StagedReadCallback(
    private val storage: MmsStagingStore,
    private val target: MmsStagingOpenLease,
    private val cancellationSignal: CancellationSignal?,
) : ProxyFileDescriptorCallback() {
    /**
     * If opening fails, the route is aborted before the error is rethrown, because no close will
     * ever run for this instance.
     */
    private val file = try {
        RandomAccessFile(target.file, "r")
    } catch (error: IOException) {
        storage.abort(target.route)
        throw error
    }
    private val closed = AtomicBoolean(false)
    @JvmField
    val cancelled = AtomicBoolean(cancellationSignal?.isCanceled == true)

    init {
        cancellationSignal?.setOnCancelListener(CallbackCancelListener(this, 1))
    }

    private fun checkAvailable(operation: String) {
        if (closed.get()) {
            throw ErrnoException(operation, OsConstants.EBADF)
        }
        if (cancelled.get() || MmsStagingStore.isDiscarded(target.route)) {
            throw ErrnoException(operation, OsConstants.ECANCELED)
        }
    }

    override fun onGetSize(): Long {
        checkAvailable("read-size")
        return try {
            file.length()
        } catch (error: ErrnoException) {
            throw error
        } catch (error: IOException) {
            throw ErrnoException("read-size", OsConstants.EIO, error)
        }
    }

    override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
        checkAvailable("read")
        if (offset < 0 || size < 0 || size > data.size) {
            throw ErrnoException("read", OsConstants.EINVAL)
        }
        checkAvailable("read")
        return try {
            val length = file.length()
            if (offset >= length || size == 0) return 0
            // Clamps the read to the bytes left: with length 100, offset 90 and size 20, at most
            // 10 bytes are read.
            val requested = minOf(size.toLong(), length - offset).toInt()
            file.seek(offset)
            var total = 0
            while (total < requested) {
                // Rechecked on each pass, so a cancel during a read stops the loop with ECANCELED.
                checkAvailable("read")
                val count = file.read(data, total, requested - total)
                // An early end of file returns the partial count instead of failing.
                if (count == -1) break
                total += count
            }
            total
        } catch (error: ErrnoException) {
            throw error
        } catch (error: IOException) {
            throw ErrnoException("read", OsConstants.EIO, error)
        }
    }

    override fun onRelease() {
        close()
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        cancellationSignal?.setOnCancelListener(null)
        try {
            file.close()
        } catch (error: IOException) {
            Log.e("MmsPduStaging", "Could not close staged MMS read source", error)
        } finally {
            storage.abort(target.route)
        }
    }
}
