/*
 * Validates and stores one JPEG for saveImage on the IO dispatcher. Empty input is denied,
 * oversized input is rejected with its actual size, and undecodable input is refused, all before
 * any file is touched. Valid input is hashed with SHA-256 and written by writeImageRecord.
 */
package app.composer.image

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import mms.staging.JpegParser

internal class StoreImageCoroutine(
    private val cache: LeaseReleaser,
    private val imageBytes: ByteArray,
    private val key: ImageToken,
) : suspend (CoroutineScope) -> LeaseResult {
    override suspend fun invoke(scope: CoroutineScope): LeaseResult {
        scope.ensureActive()
        // 8_388_608 is the largest accepted JPEG, in bytes
        return if (imageBytes.isEmpty()) LeaseDenied
        else if (imageBytes.size > 8_388_608) {
            SizeLimitExceededActual(imageBytes.size.toLong(), 8_388_608)
        } else {
            val metadata = JpegParser.parse("image/jpeg", imageBytes)
            if (metadata == null) LeaseUndecodable
            else {
                val digest = MessageDigest.getInstance("SHA-256").digest(imageBytes)
                // LOCK lives in the companion, so writes from every LeaseReleaser in the process
                // are serialized, holding an IO thread while one runs.
                val result = synchronized(LeaseReleaser.LOCK) {
                    LeaseReleaser.writeImageRecord(
                        cache,
                        key,
                        imageBytes,
                        metadata,
                        digest,
                    )
                }
                scope.ensureActive()
                result
            }
        }
    }
}
