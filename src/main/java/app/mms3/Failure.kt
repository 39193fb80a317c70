/*
 * MmsResult case wrapping the CodecError that describes what went wrong.
 */
package app.mms3

data class Failure(
    val reason: CodecError,
) : MmsResult
