package app.mms2

import android.net.Uri

/**
 * A binary body or attachment referenced by its provider content URI.
 */
data class ProviderBinary(
    val contentUri: Uri,
) : BinarySource
