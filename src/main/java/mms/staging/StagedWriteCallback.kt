/*
 * Receives a downloaded PDU through an Android proxy file descriptor into a staged file that is
 * truncated at open, then commits a final TransferStatus to the store on release. The write
 * callbacks share checks on the closed flag, the cancelled flag and the discard state, and they
 * set a too-large flag or a failed flag as errors occur. onRelease turns these flags into a
 * status, ranking TOO_LARGE over CANCELLED over FAILED over COMPLETE. finish runs at most once,
 * syncs only a COMPLETE file, and downgrades the status to FAILED when the sync or the close
 * fails.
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

internal class StagedWriteCallback(
    private val storage: MmsStagingStore,
    private val target: MmsStagingOpenLease,
    private val cancellationSignal: CancellationSignal?,
) : ProxyFileDescriptorCallback() {
    /**
     * A failed open or truncation is committed as FAILED, because no finish will run for this
     * instance.
     */
    private val file = try {
        RandomAccessFile(target.file, "rw").apply {
            try {
                setLength(0)
            } catch (error: IOException) {
                // Closes the half-opened file before the error leaves the apply block, and any
                // close error is ignored.
                runCatching { close() }
                throw error
            }
        }
    } catch (error: IOException) {
        storage.commitDownload(target.route, TransferStatus.FAILED)
        throw error
    }
    private val closed = AtomicBoolean(false)
    @JvmField
    val cancelled = AtomicBoolean(cancellationSignal?.isCanceled == true)
    private val tooLarge = AtomicBoolean(false)
    val failed = AtomicBoolean(false)

    init {
        cancellationSignal?.setOnCancelListener(CallbackCancelListener(this, 0))
    }

    private fun checkAvailable(operation: String) {
        if (closed.get()) {
            failed.set(true)
            throw ErrnoException(operation, OsConstants.EBADF)
        }
        // Cancellation is not recorded in failed, because onRelease reads the cancelled flag and
        // the discard state directly.
        if (cancelled.get() || MmsStagingStore.isDiscarded(target.route)) {
            throw ErrnoException(operation, OsConstants.ECANCELED)
        }
    }

    override fun onGetSize(): Long {
        checkAvailable("write-size")
        return try {
            file.length()
        } catch (error: ErrnoException) {
            throw error
        } catch (error: IOException) {
            failed.set(true)
            throw ErrnoException("write-size", OsConstants.EIO, error)
        }
    }

    override fun onWrite(offset: Long, size: Int, data: ByteArray): Int {
        checkAvailable("write")
        if (offset < 0 || size < 0 || size > data.size) {
            failed.set(true)
            throw ErrnoException("write", OsConstants.EINVAL)
        }
        // Staged PDUs are capped at 8 MiB.
        if (offset > 8_388_608L - size) {
            tooLarge.set(true)
            throw ErrnoException("write", OsConstants.ENOSPC)
        }
        checkAvailable("write")
        return try {
            file.seek(offset)
            file.write(data, 0, size)
            // Reports the full size, because RandomAccessFile.write either writes every byte or
            // throws.
            size
        } catch (error: ErrnoException) {
            throw error
        } catch (error: IOException) {
            failed.set(true)
            throw ErrnoException("write", OsConstants.EIO, error)
        }
    }

    override fun onFsync() {
        checkAvailable("fsync")
        try {
            // A sync failure sets failed, so a later release commits FAILED unless the transfer
            // was too large or cancelled.
            file.fd.sync()
        } catch (error: ErrnoException) {
            throw error
        } catch (error: IOException) {
            failed.set(true)
            throw ErrnoException("fsync", OsConstants.EIO, error)
        }
    }

    override fun onRelease() {
        finish(
            when {
                tooLarge.get() -> TransferStatus.TOO_LARGE
                cancelled.get() || MmsStagingStore.isDiscarded(target.route) -> TransferStatus.CANCELLED
                failed.get() -> TransferStatus.FAILED
                else -> TransferStatus.COMPLETE
            },
        )
    }

    fun finish(requestedStatus: TransferStatus) {
        // compareAndSet makes a second call, from onRelease or a direct call, return without
        // committing again.
        if (!closed.compareAndSet(false, true)) return
        cancellationSignal?.setOnCancelListener(null)
        var status = requestedStatus
        if (status == TransferStatus.COMPLETE) {
            try {
                file.fd.sync()
            } catch (error: IOException) {
                Log.e("MmsPduStaging", "Could not sync downloaded MMS PDU", error)
                status = TransferStatus.FAILED
            }
        }
        try {
            file.close()
        } catch (error: IOException) {
            Log.e("MmsPduStaging", "Could not close downloaded MMS PDU", error)
            status = TransferStatus.FAILED
        }
        // commitDownload returns a Result whose failure is only logged, so finish does not throw
        // from here.
        storage.commitDownload(target.route, status).exceptionOrNull()?.let {
            Log.e("MmsPduStaging", "Could not finalize downloaded MMS PDU", it)
        }
    }
}
