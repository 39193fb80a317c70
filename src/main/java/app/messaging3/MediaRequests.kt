package app.messaging3

import android.content.ContentResolver
import android.net.Uri
import app.composer.image.ImageImportFingerprint
import java.security.MessageDigest

/**
 * A picked media item to import into the composer: its requested content type, its address and
 * the import fingerprint the lease journal keeps it under (16 bytes of the SHA-256 of address and
 * type, the journal's key size), so a repeated import of the same item reuses its reservation.
 */
data class MediaRequest(val contentType: String, val uri: Uri, val fingerprint: ImageImportFingerprint)

/** The outcome of [MediaRequests.parse]. */
sealed interface MediaRequestParse

data class ParsedMediaRequest(val request: MediaRequest) : MediaRequestParse

/** Why the parts from [source] name no importable item. */
data class InvalidMediaRequest(val source: String, val reason: String) : MediaRequestParse

object MediaRequests {
    /**
     * Reads a request from [source] given as its parts: the content type ("type/subtype") and the
     * item's content URI (with an authority).
     */
    fun parse(source: String, parts: List<String>): MediaRequestParse {
        if (parts.size != 2) return InvalidMediaRequest(source, "expected a content type and a URI")
        val (type, address) = parts
        val slash = type.indexOf('/')
        if (slash <= 0 || slash == type.length - 1 || type.indexOf('/', slash + 1) >= 0 || type.any { it.isWhitespace() }) {
            return InvalidMediaRequest(source, "malformed content type")
        }
        val uri = Uri.parse(address)
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority.isNullOrBlank()) {
            return InvalidMediaRequest(source, "not a content URI")
        }
        val fingerprint = ImageImportFingerprint(
            MessageDigest.getInstance("SHA-256").digest("$uri\n$type".toByteArray()).copyOf(16),
        )
        return ParsedMediaRequest(MediaRequest(type, uri, fingerprint))
    }
}
