/*
 * Serves MMS PDU staging files through a non-exported content provider, and every URI is checked
 * by WapPushCodec.parseStagingUri against the package's mms-staging authority. attachInfo verifies
 * the manifest declaration before the provider starts, and onCreate then builds the staging store,
 * the StorageManager and a dedicated handler thread. openFile turns a write or read mode into a
 * StagedWriteCallback or StagedReadCallback over the store and wraps it in a proxy file descriptor
 * whose callbacks run on that thread. query reports only display name and size, read under
 * MmsStagingStore.lock, and insert, delete and update always throw.
 */
package com.lannerix.jennamessages.mms

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import mms.staging.MmsStagingStore
import mms.staging.StagedReadCallback
import mms.staging.StagedWriteCallback
import mms.staging.TransferStatus
import mms.staging.WapPushCodec
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Private content provider that serves as source and destination for MMS
 * transfers.
 *
 * File contents are accessed through a storage-backed proxy descriptor.
 */
class MmsPduStagingProvider : ContentProvider() {
    /**
     * This is set in onCreate to the same value that attachInfo checks and is passed to each URI
     * parse here, so URIs naming any other authority are refused.
     */
    private lateinit var expectedAuthority: String
    private lateinit var storage: MmsStagingStore
    private lateinit var storageManager: StorageManager
    /**
     * Proxy descriptor callbacks run on this dedicated thread rather than on the threads that call
     * openFile.
     */
    private lateinit var callbackThread: HandlerThread
    private lateinit var callbackHandler: Handler

    override fun onCreate(): Boolean {
        // Returning false when there is no context or no StorageManager reports a failed start and
        // leaves the remaining lateinit fields unset.
        val context = context ?: return false
        expectedAuthority = "${context.packageName}.mms-staging"
        storage = MmsStagingStore(context)
        storageManager = context.getSystemService(
            StorageManager::class.java,
        ) ?: return false
        callbackThread = HandlerThread("MmsPduStagingFd").apply { start() }
        callbackHandler = Handler(callbackThread.looper)
        return true
    }

    override fun attachInfo(
        context: Context,
        info: ProviderInfo,
    ) {
        // attachInfo runs before onCreate, so an exported entry, a missing grantUriPermissions or
        // another authority throws IllegalStateException before super.attachInfo and the provider
        // never attaches.
        check(!info.exported) { "MMS PDU staging provider must not be exported" }
        check(info.grantUriPermissions) {
            "MMS PDU staging provider must allow narrow URI grants"
        }
        check(info.authority == "${context.packageName}.mms-staging") {
            "Unexpected MMS PDU staging authority"
        }
        super.attachInfo(context, info)
    }

    /**
     * Any URI that parses as a staging URI reports the MMS message type, whether or not its file
     * exists.
     */
    override fun getType(uri: Uri): String? =
        if (WapPushCodec.parseStagingUri(uri, expectedAuthority) != null) MIME_TYPE else null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val stagingUri = WapPushCodec.parseStagingUri(uri, expectedAuthority) ?: return null
        // A null or empty projection falls back to the two OpenableColumns, so a null projection
        // yields DISPLAY_NAME and SIZE in that order.
        val resolvedProjection = projection
            ?.takeIf { it.isNotEmpty() }
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // The display name is the URI's last path segment as written, not a name taken from the
        // store.
        val displayName = uri.lastPathSegment
        // Staged files are read under the store's shared lock.
        val size = synchronized(MmsStagingStore.lock) {
            val file = storage.pduFileFor(stagingUri)
            // The size is null when the path is not a regular file, so a missing file still gives
            // a row with a null SIZE.
            file.length().takeIf { file.isFile }
        }
        // Exactly one row is always returned, and requested columns other than the two known ones
        // get null in the order they were asked for.
        return MatrixCursor(resolvedProjection, 1).apply {
            addRow(
                resolvedProjection.map { column ->
                    when (column) {
                        OpenableColumns.DISPLAY_NAME -> displayName
                        OpenableColumns.SIZE -> size
                        else -> null
                    }
                },
            )
        }
    }

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? {
        // Staged content is written through openFile in w or wt mode instead of through row
        // operations.
        throw UnsupportedOperationException(
            "MMS PDU staging does not support inserts",
        )
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        throw UnsupportedOperationException(
            "MMS PDU staging does not support deletes",
        )
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        throw UnsupportedOperationException(
            "MMS PDU staging does not support updates",
        )
    }

    override fun openFile(
        uri: Uri,
        mode: String,
    ): ParcelFileDescriptor = openStagedFile(uri, mode, signal = null)

    override fun openFile(
        uri: Uri,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor = openStagedFile(uri, mode, signal)

    private fun openStagedFile(
        uri: Uri,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        // A signal that is already cancelled fails before any URI parsing or storage access.
        signal?.throwIfCanceled()
        val stagingUri = WapPushCodec.parseStagingUri(uri, expectedAuthority)
            ?: throw FileNotFoundException("Invalid MMS PDU staging URI")
        // Only w, wt and r are accepted, so modes such as rw, wa or rwt give
        // FileNotFoundException.
        return when (mode) {
            "w", "wt" -> {
                // An IOException from openForWrite becomes FileNotFoundException with the original
                // error as its cause, the exception type that openFile callers expect.
                val callback = try {
                    StagedWriteCallback(
                        storage = storage,
                        target = storage.openForWrite(stagingUri),
                        cancellationSignal = signal,
                    )
                } catch (error: IOException) {
                    throw FileNotFoundException(error.message).apply { initCause(error) }
                }
                val failed = callback.failed
                try {
                    // Both w and wt open the same write-only proxy descriptor.
                    storageManager.openProxyFileDescriptor(
                        ParcelFileDescriptor.MODE_WRITE_ONLY,
                        callback,
                        callbackHandler,
                    )
                } catch (error: IOException) {
                    // If the proxy cannot be created, no release callback will ever reach this
                    // callback, so it is marked failed and finished with TransferStatus.FAILED
                    // before the error propagates.
                    failed.set(true)
                    callback.finish(TransferStatus.FAILED)
                    throw FileNotFoundException("Could not open MMS download destination").apply {
                        initCause(error)
                    }
                } catch (error: RuntimeException) {
                    // RuntimeExceptions get the same cleanup but are rethrown unchanged, not
                    // wrapped.
                    failed.set(true)
                    callback.finish(TransferStatus.FAILED)
                    throw error
                }
            }
            "r" -> {
                val callback = try {
                    StagedReadCallback(
                        storage = storage,
                        target = storage.openForRead(stagingUri),
                        cancellationSignal = signal,
                    )
                } catch (error: IOException) {
                    throw FileNotFoundException(error.message).apply { initCause(error) }
                }
                try {
                    storageManager.openProxyFileDescriptor(
                        ParcelFileDescriptor.MODE_READ_ONLY,
                        callback,
                        callbackHandler,
                    )
                } catch (error: IOException) {
                    // The read side has no failed flag, so the callback is simply closed before
                    // the error propagates because its release callback will never run.
                    callback.close()
                    throw FileNotFoundException("Could not open staged MMS source").apply {
                        initCause(error)
                    }
                } catch (error: RuntimeException) {
                    callback.close()
                    throw error
                }
            }
            else -> throw FileNotFoundException("Unsupported MMS PDU staging mode")
        }
    }

    override fun shutdown() {
        // The check covers a shutdown after onCreate returned false or never ran, when
        // callbackThread is still unset, and quitSafely handles messages already due before the
        // looper stops.
        if (this::callbackThread.isInitialized) callbackThread.quitSafely()
        super.shutdown()
    }

    private companion object {
        const val MIME_TYPE =
            "application/vnd.wap.mms-message"
    }
}
