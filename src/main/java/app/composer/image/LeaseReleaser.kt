/*
 * Stores composer JPEGs as one record file per token and reads them back with full validation.
 * saveImage copies the bytes and runs StoreImageCoroutine on the IO dispatcher. That coroutine
 * parses and hashes the JPEG, then calls writeImageRecord under the shared LOCK. writeImageRecord
 * asks readRecord whether a record already exists, enforces the store limits, and commits through
 * a synced temporary file and an atomic rename. readFileRecord checks every header field, the
 * exact file length, the digest and the JPEG itself, and reports any mismatch as AbsentResult.
 */
package app.composer.image

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import app.ui.AccentActivity
import mms.staging.JpegMetadata
import mms.staging.JpegParser
import records.CompletionListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LeaseReleaser(
    activity: AccentActivity,
) {
    /**
     * The directory sits under noBackupFilesDir, so Android's automatic backup skips these
     * records. Committed .image files and in-progress .tmp files both live directly in it.
     */
    @JvmField
    internal val directory = File(activity.applicationContext.noBackupFilesDir, "composer-images")
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private val budget = ImageStoreLimits()
    private val freeSpaceProvider: () -> Long = CurrentTimeMillisRef

    suspend fun saveImage(key: ImageToken, bytes: ByteArray): LeaseResult {
        return try {
            // The copy keeps later changes to the caller's array out of the bytes that are parsed,
            // hashed and written.
            withContext(dispatcher, StoreImageCoroutine(this, bytes.copyOf(), key))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            LeaseOther
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun deleteImage(key: ImageToken): Any? =
        withContext(dispatcher, FileDeleteTask(this, key, null) as suspend CoroutineScope.() -> Any?)

    /**
     * Loaded becomes BlobFound with the token, the descriptor and HexUtils.hexToBytes of its
     * 64-character hex digest. Results other than the three named ones become BlobLookupFailed.
     */
    suspend fun inspect(key: ImageToken): BlobLookup = when (val result = fetchImage(key)) {
        is Loaded -> BlobFound(
            Triple(key, result.record.descriptor, HexUtils.hexToBytes(32, result.record.descriptor.sha256.hex)),
        )
        FreeResult -> BlobAbsent
        // A file under the token that is not a valid record for it.
        AbsentResult -> BlobCorrupt
        else -> BlobLookupFailed
    }

    suspend fun delete(key: ImageToken): BlobDeleteResult = when (val result = deleteImage(key)) {
        is DeletedResult -> BlobDeleted(result.removed)
        else -> BlobDeleteFailed
    }

    fun imageFile(key: ImageToken): File {
        return File(directory, "${key.value}.image")
    }

    suspend fun fetchImage(key: ImageToken): Any? {
        @Suppress("UNCHECKED_CAST")
        return withContext(dispatcher, FileLookupTask(this, key, null) as suspend CoroutineScope.() -> Any?)
    }

    /**
     * Never throws. No directory or no file yields FreeResult. A directory path that is not a
     * directory yields NoopResult. A non-regular file, or any exception while parsing, yields
     * AbsentResult. writeImageRecord maps these three outcomes to write, fail and refuse
     * respectively.
     */
    fun readRecord(key: ImageToken): ReleaseResult {
        if (!directory.exists()) return FreeResult
        if (!directory.isDirectory) return NoopResult
        val file = imageFile(key)
        if (!file.exists()) return FreeResult
        if (!file.isFile) return AbsentResult
        return try {
            readFileRecord(file, key)
        } catch (_: Exception) {
            AbsentResult
        }
    }

    // Record layout: magic, version, 16-byte token, createdAt, length, SHA-256 digest (72 bytes), then the JPEG.
    private fun readFileRecord(
        file: File,
        key: ImageToken,
    ): ReleaseResult = DataInputStream(file.inputStream()).use { input ->
        val magic = input.readInt()
        val formatVersion = input.readInt()
        // Both values must match the first two ints that writeImageRecord writes; any other file
        // counts as a bad record.
        if (magic != 0x4A4D4349 || formatVersion != 1) return AbsentResult
        val storedKey = ByteArray(16).also(input::readFully)
        val decodedKey = TokenEncoder.toHex(storedKey)
        val keyFormatValid =
            decodedKey.length == 32 &&
                decodedKey.all { c -> c in '0'..'9' || c in 'a'..'f' }
        // require throws IllegalArgumentException here, which readRecord catches and reports as
        // AbsentResult.
        require(keyFormatValid)
        if (decodedKey != key.value) return AbsentResult
        val createdAt = input.readLong()
        val length = input.readLong()
        // The payload must be 1 to 8_388_608 bytes, the same ceiling StoreImageCoroutine enforces
        // before writing.
        if (createdAt <= 0L || length !in 1L..8_388_608L) return AbsentResult
        // The header is 4+4+16+8+8+32 = 72 bytes, so a 1_000-byte JPEG must sit in a 1_072-byte
        // file. This rejects truncated or padded files before allocating the payload array.
        if (file.length() != 72L + length) return AbsentResult
        val storedDigest = ByteArray(32).also(input::readFully)
        val jpegBytes = ByteArray(length.toInt()).also(input::readFully)
        if (input.read() != -1) return AbsentResult
        val digest = MessageDigest.getInstance("SHA-256").digest(jpegBytes)
        if (!MessageDigest.isEqual(storedDigest, digest)) return AbsentResult
        val metadata = JpegParser.parse("image/jpeg", jpegBytes) ?: return AbsentResult
        require(digest.size * 2 == 64)
        Loaded(
            CompletionListener(
                descriptor =
                    ImageDescriptor(
                        token = key,
                        createdAtMillis = createdAt,
                        lengthBytes = jpegBytes.size,
                        sha256 = ContentDigest(TokenEncoder.toHex(digest)),
                        width = metadata.width,
                        height = metadata.height,
                    ),
                bytes = jpegBytes,
            ),
        )
    }

    companion object {
        @JvmField
        internal val LOCK = Any()

        /**
         * Callers must hold LOCK, because the cleanup, the existence check, the capacity check and
         * the write must not interleave with another save. Filesystem failures throw IOException.
         * Limits return capacity results, and an existing record decides the outcome before
         * anything is written.
         */
        @Throws(IOException::class)
        internal fun writeImageRecord(
            releaser: LeaseReleaser,
            key: ImageToken,
            jpegBytes: ByteArray,
            metadata: JpegMetadata,
            digest: ByteArray,
        ): LeaseResult {
            val directory = releaser.directory
            if (directory.exists()) {
                if (!directory.isDirectory) throw IOException("Composer image path is not a directory")
            } else {
                if (!directory.mkdirs()) throw IOException("Could not create composer image directory")
            }
            val entries = directory.listFiles() ?: throw IOException("Could not list composer image directory")
            // Leftover .tmp files from unfinished writes are deleted before anything is measured.
            // Failing to delete one aborts the save.
            entries.forEach { entry ->
                if (entry.name.endsWith(".tmp")) {
                    if (!entry.delete()) throw IOException("Could not clean composer image transaction file")
                }
            }
            // Saving identical bytes again returns the existing descriptor flagged true without
            // rewriting. Different bytes under the same token are refused.
            when (val existing = releaser.readRecord(key)) {
                is Loaded -> {
                    val existingBytes = existing.record.bytes.copyOf()
                    return if (existingBytes.contentEquals(jpegBytes)) {
                        CommittedDescriptor(existing.record.descriptor, true)
                    } else {
                        LeaseExpired
                    }
                }

                NoopResult -> return LeaseOther
                FreeResult -> Unit
                AbsentResult -> return LeaseUnchanged
            }
            val records = directory.listFiles()?.filterNot { entry ->
                entry.name.endsWith(
                    ".tmp",
                )
            } ?: throw IOException("Could not list composer image directory")
            var totalBytes = 0L
            for (record in records) {
                val recordLength = record.length()
                // A negative length or an overflowing sum leaves the store size unknown
                if (recordLength < 0L || recordLength > Long.MAX_VALUE - totalBytes) return LeaseOther
                totalBytes += recordLength
            }
            val candidateBytes = 72L + jpegBytes.size
            // At most 64 records and 64 MiB in the store
            if (
                records.size >= 64 ||
                totalBytes > 67_108_864L ||
                candidateBytes > 67_108_864L - totalBytes
            ) return CapacityExceededRecords(records.size, totalBytes, candidateBytes)
            val freeBytes = releaser.freeSpaceProvider()
            if (freeBytes <= 0L) return LeaseOther
            val destination = releaser.imageFile(key)
            // The leading dot and .tmp suffix keep this name apart from committed records and make
            // it a target of the cleanup above. The random UUID keeps names distinct.
            val temporary = File(directory, ".${key.value}-${UUID.randomUUID()}.tmp")
            try {
                FileOutputStream(temporary).use { stream ->
                    val output = DataOutputStream(stream)
                    output.writeInt(0x4A4D4349)
                    output.writeInt(1)
                    output.write(key.toBytes())
                    output.writeLong(freeBytes)
                    output.writeLong(jpegBytes.size.toLong())
                    output.write(digest)
                    output.write(jpegBytes)
                    output.flush()
                    // Syncing before the rename means the bytes reach storage before the record
                    // becomes visible under its final name.
                    stream.fd.sync()
                }
                if (temporary.length() != 72L + jpegBytes.size) {
                    throw IOException("Composer image record length mismatch")
                }
                // ATOMIC_MOVE makes the record appear whole or not at all. Where the filesystem
                // cannot do that, Files.move throws and the catch below cleans up.
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (failure: Throwable) {
                // On any failure, including the length check, the temporary file is deleted before
                // the original error is rethrown. If that delete fails, an IOException is thrown
                // instead.
                if (temporary.exists() && !temporary.delete()) {
                    throw IOException("Could not clean composer image transaction file")
                }
                throw failure
            }
            if (temporary.exists() && !temporary.delete()) {
                throw IOException("Could not clean composer image transaction file")
            }
            require(digest.size * 2 == 64)
            return CommittedDescriptor(
                    ImageDescriptor(
                        token = key,
                        createdAtMillis = freeBytes,
                        lengthBytes = jpegBytes.size,
                        sha256 = ContentDigest(TokenEncoder.toHex(digest)),
                        width = metadata.width,
                        height = metadata.height,
                    ),
                false,
            )
        }
    }
}
