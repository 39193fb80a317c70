/*
 * Records why a push extra from a header key was rejected; init throws IllegalArgumentException
 * unless numericValue is present exactly for BYTE, SHORT, INT or LONG types.
 */
package mms.staging

internal data class MalformedPushExtra(
    val source: MmsHeaderKey,
    val reason: MalformedReason,
    val type: ValueType,
    val numericValue: Long?,
) {
    init {
        require(
            (type in setOf(ValueType.BYTE, ValueType.SHORT, ValueType.INT, ValueType.LONG)) ==
                (numericValue != null),
        )
    }

    override fun toString(): String =
        "MmsWapPushMalformedExtra(source=$source, reason=$reason, type=$type, numericValue=$numericValue)"
}
