/*
 * CodecError case that carries only a free-text detail string.
 */
package app.mms3

data class CompositionFailed(
    val detail: String,
) : CodecError
