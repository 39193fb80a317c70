/*
 * Stages MMS PDUs as files in a no-backup directory, each keyed by a kind (send source or download
 * destination) and a random 32-hex-digit token. File suffixes encode progress: send data goes from
 * .creating to .pdu, while a download reserves a .slot, writes into .partial, then becomes .pdu or
 * a .too-large marker. Callers allocate or stage a token, open a lease to read or write it, then
 * end with commitDownload, abort, deleteStaged or prune. All file and lease bookkeeping runs under
 * the companion lock, and the open and discarded key sets are shared by every instance in the
 * process.
 */
package mms.staging

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom

internal class MmsStagingStore(context: Context) {
    private val clock: () -> Long = CurrentTimeMillis
    private val random = SecureRandom()
    /**
     * Under noBackupFilesDir, so staged PDUs are left out of Android backups.
     */
    private val stagingDir = File(context.applicationContext.noBackupFilesDir, "mms-pdu-staging")
    /**
     * Only staging URIs with this authority are accepted by matches.
     */
    private val stagingAuthority = "${context.applicationContext.packageName}.mms-staging"
    private val deleter: (File) -> Boolean = FileDeleteFunction
    /**
     * Called on every finishing path (abort, commitDownload, deleteStaged, prune), even when file
     * cleanup fails.
     */
    private val releaser: (MmsStagingRoute) -> Unit = ReleaseDispatcher(context)

    /**
     * These sets live in the companion, so every store instance in the process sees the same
     * leases; each access goes through lock.
     */
    companion object {
        private const val MAX_PDU_BYTES = 8L * 1024L * 1024L
        // 8 MiB per PDU times 8, so 64 MiB across all staged operations.
        private const val MAX_STORE_BYTES = MAX_PDU_BYTES * 8L
        private const val MAX_OPERATIONS = 64
        // One day in milliseconds (86,400,000); prune removes groups whose newest file is older
        // than this.
        private const val STALE_MILLIS = 24L * 60L * 60L * 1_000L
        private const val MAX_ALLOCATION_ATTEMPTS = 8
        // Route keys with a live lease; a second open of the same key is refused until abort or
        // commitDownload removes it.
        private val openKeys = LinkedHashSet<String>()
        // Route keys deleted while open; commitDownload then discards the data instead of
        // committing it.
        private val discardedKeys = LinkedHashSet<String>()
        val lock = Any()
        // Anchored so that only names this store creates are counted by quota and prune; other
        // files in the directory are ignored.
        private val stagedFilePattern = Regex(
            "^(send|download)_([0-9a-f]{32})\\.(creating|pdu|slot|partial|too-large)$",
        )

        // The kind segment keeps send and download routes with the same token distinct.
        private fun key(route: MmsStagingRoute): String =
            "${route.kind.segment}:${route.token}"

        fun isDiscarded(route: MmsStagingRoute): Boolean {
            synchronized(lock) { return key(route) in discardedKeys }
        }

    }

    @Throws(IOException::class)
    fun allocateToken(): String {
        synchronized(lock) {
            ensureDirectory()
            // Charged a full MAX_PDU_BYTES, the same amount enforceQuota charges every download
            // group, so a token is refused if a maximum-size download would not fit.
            enforceQuota(MAX_PDU_BYTES)
            repeat(MAX_ALLOCATION_ATTEMPTS) {
                val bytes = ByteArray(16)
                random.nextBytes(bytes)
                // Hex-encode the random bytes into the operation token.
                val token = buildString(32) {
                    for (byte in bytes) {
                        append(HexSupport.HexDigits[(byte.toInt() and 0xff) ushr 4])
                        append(HexSupport.HexDigits[byte.toInt() and 0xf])
                    }
                }
                val reservations = arrayOf(
                    downloadSlotFile(token),
                    downloadPartialFile(token),
                    downloadPduFile(token),
                    downloadTooLargeFile(token),
                )
                // createNewFile returns false if the slot appeared meanwhile, so that attempt
                // retries with a fresh token rather than sharing one.
                if (reservations.none(File::exists) && downloadSlotFile(token).createNewFile()) {
                    return token
                }
            }
            // Reached only if all eight random tokens collided with existing files.
            throw IOException("Could not allocate a unique MMS operation token")
        }
    }

    @Throws(IOException::class)
    fun stageSendPdu(rawPdu: ByteArray, checkpoint: SimSubscription): String =
        synchronized(lock) {
            ensureDirectory()
            // Empty data is rejected along with data above 8 MiB.
            if (rawPdu.isEmpty() || rawPdu.size.toLong() > MAX_PDU_BYTES) {
                throw IOException("Staged MMS data has an invalid size")
            }
            enforceQuota(rawPdu.size.toLong())
            repeat(MAX_ALLOCATION_ATTEMPTS) {
                val bytes = ByteArray(16)
                random.nextBytes(bytes)
                // Hex-encode the random bytes into the operation token.
                val token = buildString(32) {
                    for (byte in bytes) {
                        append(HexSupport.HexDigits[(byte.toInt() and 0xff) ushr 4])
                        append(HexSupport.HexDigits[byte.toInt() and 0xf])
                    }
                }
                val reservations = arrayOf(sendCreatingFile(token), sendPduFile(token))
                // A collision skips to the next attempt; nothing has been created for this token
                // yet.
                if (reservations.any(File::exists)) return@repeat
                val temp = sendCreatingFile(token)
                val committed = sendPduFile(token)
                val failure: Exception? = try {
                    var written = 0
                    FileOutputStream(temp).use { output ->
                        while (written < rawPdu.size) {
                            // Called before each chunk and once more before the rename, so an
                            // exception from it stops the write and the partial file is removed
                            // below.
                            checkpoint()
                            // Chunks are at most 16 KiB: a 40,000-byte PDU is written as 16,384,
                            // 16,384 and 7,232 bytes.
                            val nextWriteBytes = minOf(16384, rawPdu.size - written)
                            output.write(rawPdu, written, nextWriteBytes)
                            written += nextWriteBytes
                        }
                        // Flushes to storage before the rename publishes the file.
                        output.fd.sync()
                    }
                    checkpoint()
                    if (!temp.renameTo(committed)) throw IOException("Could not atomically commit staged send PDU")
                    null
                } catch (e: Exception) {
                    e
                }
                // Success returns from the whole function; any failure is rethrown rather than
                // retried with another token.
                if (failure == null) return token
                reservations.forEach { staged ->
                    if (staged.exists() && !staged.delete()) {
                        // Cleanup errors are attached to the original exception rather than
                        // replacing it.
                        failure.addSuppressed(IOException("Could not clean failed MMS staging file"))
                    }
                }
                throw failure
            }
            throw IOException("Could not allocate a unique MMS operation token")
        }

    /**
     * Parses the URI and checks that its kind and token agree with the ones the PDU carries; it
     * takes no lock and touches no files.
     */
    fun matches(stagedPdu: StagedMmsPdu): Boolean {
        val route = WapPushCodec.parseStagingUri(stagedPdu.uri, stagingAuthority)
        return route != null && route.kind == stagedPdu.kind && route.token == stagedPdu.token
    }

    /**
     * Grants at most one lease per route and only over a committed .pdu file of 1 byte to 8 MiB;
     * the lease stays recorded until abort or commitDownload.
     */
    fun openForRead(route: MmsStagingRoute): MmsStagingOpenLease {
        synchronized(lock) {
            ensureDirectory()
            if (key(route) in openKeys) throw IOException("Staged MMS data is already open")
            val file = pduFileFor(route)
            if (!file.isFile) throw IOException("Staged MMS data is unavailable")
            val length = file.length()
            if (length <= 0L || length > MAX_PDU_BYTES) {
                throw IOException("Staged MMS data has an invalid size")
            }
            openKeys += key(route)
            return MmsStagingOpenLease(route, file)
        }
    }

    /**
     * Requires a reserved slot with neither a committed .pdu nor a .partial, so each allocated
     * token can be written only once.
     */
    fun openForWrite(route: MmsStagingRoute): MmsStagingOpenLease {
        synchronized(lock) {
            ensureDirectory()
            if (route.kind != StagingKind.DOWNLOAD_DESTINATION) {
                throw IOException("Send sources cannot be opened for writing")
            }
            if (key(route) in openKeys) throw IOException("Download destination is already open")
            val slot = downloadSlotFile(route.token)
            val committed = downloadPduFile(route.token)
            val partial = downloadPartialFile(route.token)
            if (!slot.isFile || committed.exists() || partial.exists()) {
                throw IOException("Download destination is unavailable")
            }
            // The .partial file is created empty here; the lease holder writes into it and
            // commitDownload later renames it.
            if (!partial.createNewFile()) throw IOException("Could not create download staging file")
            openKeys += key(route)
            return MmsStagingOpenLease(route, partial)
        }
    }

    /**
     * The route key is dropped from both sets even if the releaser throws; that exception still
     * reaches the caller.
     */
    fun abort(route: MmsStagingRoute) {
        synchronized(lock) {
            try {
                release(route)
            } finally {
                openKeys.remove(key(route))
                discardedKeys.remove(key(route))
            }
        }
    }

    /**
     * A committed file not yet leased is leased here and handed over as DraftComposerState; if it
     * is already leased the caller gets LeaseOwner.
     */
    fun stagedState(stagedPdu: StagedMmsPdu): StagedPduState {
        synchronized(lock) {
            val route = MmsStagingRoute(stagedPdu.kind, stagedPdu.token)
            val committed = pduFileFor(route)
            if (committed.exists()) {
                if (key(route) in openKeys) return LeaseOwner
                openKeys += key(route)
                return DraftComposerState(route, committed)
            }
            return when {
                // A send source without its .pdu counts as gone, even while a .creating file
                // exists.
                stagedPdu.kind == StagingKind.SEND_SOURCE -> Unavailable
                downloadTooLargeFile(stagedPdu.token).exists() -> TooLarge
                // A reserved or in-progress download, or a leased route key, reports LeaseOwner.
                downloadSlotFile(stagedPdu.token).exists() ||
                    downloadPartialFile(stagedPdu.token).exists() ||
                    key(route) in openKeys -> LeaseOwner
                else -> Unavailable
            }
        }
    }

    /**
     * Settles a download lease: errors are returned as a failed Result wrapping
     * StagingCleanupException rather than thrown.
     */
    fun commitDownload(route: MmsStagingRoute, status: TransferStatus): Result<Unit> =
        synchronized(lock) {
            var failure: Exception? = null
            var releaseError: Exception? = null
            try {
                val partial = downloadPartialFile(route.token)
                val slot = downloadSlotFile(route.token)
                val committed = downloadPduFile(route.token)
                // Discarded or cancelled downloads lose their slot, partial data and any too-large
                // marker; an already committed .pdu is left alone.
                if (key(route) in discardedKeys || status == TransferStatus.CANCELLED) {
                    deleteFile(partial)
                    deleteFile(slot)
                    deleteFile(downloadTooLargeFile(route.token))
                } else if (status == TransferStatus.TOO_LARGE) {
                    deleteFile(partial)
                    deleteFile(slot)
                    val tooLarge = downloadTooLargeFile(route.token)
                    if (!tooLarge.exists() && !tooLarge.createNewFile()) {
                        throw IOException("Could not record oversized download")
                    }
                } else if (status == TransferStatus.COMPLETE && slot.isFile) {
                    // A second commit for the same token removes the new data and keeps the first
                    // .pdu.
                    if (committed.exists()) {
                        deleteFile(partial)
                        deleteFile(slot)
                        throw IOException("Download destination was already committed")
                    }
                    if (!partial.renameTo(committed)) throw IOException("Could not atomically commit downloaded MMS PDU")
                    deleteFile(slot)
                    deleteFile(downloadTooLargeFile(route.token))
                } else {
                    deleteFile(partial)
                    deleteFile(slot)
                }
            } catch (e: Exception) {
                failure = e
            } finally {
                // Release and key removal run even after a failure, so the lease is always given
                // up.
                try {
                    release(route)
                } catch (e: Exception) {
                    releaseError = e
                }
                openKeys.remove(key(route))
                discardedKeys.remove(key(route))
            }
            if (failure == null && releaseError == null) {
                Result.success(Unit)
            } else {
                Result.failure(StagingCleanupException(failure, releaseError))
            }
        }

    /**
     * Returns true when at least one file of the route existed and was removed; false means
     * nothing was staged.
     */
    fun deleteStaged(stagedPdu: StagedMmsPdu): Boolean {
        synchronized(lock) {
            ensureDirectory()
            val route = MmsStagingRoute(stagedPdu.kind, stagedPdu.token)
            // An open lease is marked so that its commit discards the data.
            if (key(route) in openKeys) discardedKeys += key(route)
            var deletedAny = false
            var failure: Exception? = null
            var releaseError: Exception? = null
            try {
                filesFor(route).forEach { file ->
                    if (file.exists()) {
                        // The first file that fails to delete stops the loop; files after it in
                        // filesFor stay on disk.
                        if (!delete(file)) throw IOException("Could not delete staged MMS data")
                        deletedAny = true
                    }
                }
            } catch (e: Exception) {
                failure = e
            } finally {
                try {
                    release(route)
                } catch (e: Exception) {
                    releaseError = e
                }
            }
            // File and release errors are combined so that neither hides the other.
            if (failure != null || releaseError != null) throw StagingCleanupException(failure, releaseError)
            return deletedAny
        }
    }

    /**
     * Deletes route groups whose newest file is older than one day, skipping leased routes and
     * protected tokens.
     */
    fun prune(protectedTokens: Set<OperationToken>, checkpoint: SimSubscription): StagingPruneReport {
        synchronized(lock) {
            ensureDirectory()
            // Clamped to 0 when the clock reads less than one day, so nothing is stale rather than
            // the cutoff going negative.
            val cutoff = clock().let { now -> if (STALE_MILLIS >= now) 0L else now - STALE_MILLIS }
            val groups = (stagingDir.listFiles() ?: emptyArray())
                .mapNotNull { parseStagedFile(it) }
                .groupBy { it.route }
            var operationsRemoved = 0
            var filesRemoved = 0
            groups.forEach { (route, files) ->
                checkpoint()
                if (key(route) in openKeys || OperationToken(route.token) in protectedTokens) return@forEach
                // A group is stale only when every one of its files is older than the cutoff.
                val newestMillis = files.maxOfOrNull { it.file.lastModified() } ?: 0L
                if (newestMillis >= cutoff) return@forEach
                var failure: Exception? = null
                var releaseError: Exception? = null
                try {
                    files.forEach { managed ->
                        val file = managed.file
                        if (file.exists() && !delete(file)) throw IOException("Could not prune staged MMS data")
                        filesRemoved += 1
                    }
                } catch (e: Exception) {
                    failure = e
                } finally {
                    try {
                        release(route)
                    } catch (e: Exception) {
                        releaseError = e
                    }
                }
                // The first failing group throws, so groups already removed are not reported in a
                // StagingPruneReport.
                if (failure != null || releaseError != null) throw StagingCleanupException(failure, releaseError)
                operationsRemoved += 1
            }
            return StagingPruneReport(operationsRemoved, filesRemoved)
        }
    }

    private fun release(route: MmsStagingRoute) {
        releaser(route)
    }

    private fun sendCreatingFile(token: String) = resolveStagedFile("send_${token}.creating")
    private fun sendPduFile(token: String) = resolveStagedFile("send_${token}.pdu")
    private fun downloadSlotFile(token: String) = resolveStagedFile("download_${token}.slot")
    private fun downloadPartialFile(token: String) = resolveStagedFile("download_${token}.partial")
    private fun downloadPduFile(token: String) = resolveStagedFile("download_${token}.pdu")
    private fun downloadTooLargeFile(token: String) = resolveStagedFile("download_${token}.too-large")

    /**
     * Public so that callers can reach the committed PDU for a route.
     */
    fun pduFileFor(route: MmsStagingRoute): File =
        when (route.kind) {
            StagingKind.SEND_SOURCE -> sendPduFile(route.token)
            StagingKind.DOWNLOAD_DESTINATION -> downloadPduFile(route.token)
        }

    private fun resolveStagedFile(name: String): File {
        val resolved = File(stagingDir, name)
        // Rejects any name with a path separator or any name whose file would land outside the
        // staging directory.
        if (resolved.parentFile != stagingDir || '/' in name || '\\' in name) {
            throw SecurityException("Invalid MMS staging path")
        }
        return resolved
    }

    private fun ensureDirectory() {
        if (stagingDir.exists()) {
            // An existing file at the staging path is treated as an error rather than replaced.
            if (!stagingDir.isDirectory) throw IOException("MMS staging location is not a directory")
        } else if (!stagingDir.mkdirs()) {
            throw IOException("Could not create MMS staging directory")
        }
    }

    /**
     * Throws QuotaExceededException when the request exceeds the space left or 64 groups already
     * exist, counted before the new one.
     */
    private fun enforceQuota(requestedBytes: Long) {
        val managed = (stagingDir.listFiles() ?: emptyArray())
            .mapNotNull { parseStagedFile(it) }
        val groups = managed.groupBy { it.route }
        val retainedBytes = groups
            .values
            .sumOf { files ->
                when (files.first().route.kind) {
                    // A send group is charged its largest file, whether .creating or .pdu.
                    StagingKind.SEND_SOURCE -> files.maxOfOrNull { it.file.length() } ?: 0L
                    // A download is charged the maximum PDU size.
                    StagingKind.DOWNLOAD_DESTINATION -> MAX_PDU_BYTES
                }
            }
        // Example: seven download groups retain 56 MiB, leaving 8 MiB, so an 8 MiB request passes;
        // an eighth leaves 0 and any request is refused.
        val availableBytes = (MAX_STORE_BYTES - retainedBytes).coerceAtLeast(0L)
        if (requestedBytes > availableBytes || groups.size >= MAX_OPERATIONS) {
            throw QuotaExceededException(requestedBytes, availableBytes)
        }
    }

    private fun parseStagedFile(file: File): ManagedStagingFile? {
        // Directories and files outside the staging directory are skipped.
        if (file.parentFile != stagingDir || !file.isFile) return null
        val match = stagedFilePattern.matchEntire(file.name) ?: return null
        val kind = match.groupValues[1].let { name ->
            when (name) {
                "send" -> StagingKind.SEND_SOURCE
                "download" -> StagingKind.DOWNLOAD_DESTINATION
                else -> return null
            }
        }
        // Besides the regex, the token must also match HexSupport.IdPattern.
        val token = match.groupValues[2].takeIf { HexSupport.IdPattern.matches(it) } ?: return null
        return ManagedStagingFile(MmsStagingRoute(kind, token), file)
    }

    private fun delete(file: File): Boolean {
        return deleter(file)
    }

    private fun deleteFile(file: File) {
        // A missing file is not an error; only a failed deletion throws.
        if (file.exists() && !delete(file)) throw IOException("Could not clean staged MMS data")
    }

    /**
     * Lists every file name a route can have in any state, whether or not it exists.
     */
    private fun filesFor(route: MmsStagingRoute): List<File> =
        when (route.kind) {
            StagingKind.SEND_SOURCE -> listOf(
                sendCreatingFile(route.token),
                sendPduFile(route.token),
            )

            StagingKind.DOWNLOAD_DESTINATION -> listOf(
                downloadSlotFile(route.token),
                downloadPartialFile(route.token),
                downloadPduFile(route.token),
                downloadTooLargeFile(route.token),
            )
        }

}
