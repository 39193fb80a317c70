package app.mms2

import mms.staging.OperationToken

internal data class JennaMmsTransactionId(
    val namespace: MmsTransactionKind,
    val token: String
) {
    /**
     * Draft tokens get "jmd-" and outgoing tokens get "jm-". For example, OUTGOING with "abc" gives
     * "jm-abc".
     */
    fun toWireString(): String {
        val prefix = when (namespace) {
            MmsTransactionKind.DRAFT -> "jmd-"
            MmsTransactionKind.OUTGOING -> "jm-"
        }
        return prefix + token
    }

    override fun toString(): String {
        // The token goes through OperationToken.describe instead of being printed raw.
        return "JennaMmsTransactionId(namespace=$namespace, token=${OperationToken.describe(token)})"
    }

    internal companion object
}
