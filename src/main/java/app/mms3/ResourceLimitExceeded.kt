/*
 * CodecError recording which limit was hit, its maximum and the actual value.
 */
package app.mms3

data class ResourceLimitExceeded(
    val resource: LimitKind,
    val maximum: Long,
    val actual: Long,
) : CodecError
