package app.mms2

import mms.staging.OperationToken

internal data class JennaMmsTransactionId(
    val namespace: TokenNamespace,
    val token: String
) {
    /**
     * Download tokens get "jmd-" and send tokens get "jm-". For example, SEND with "abc" gives
     * "jm-abc".
     */
    fun toWireString(): String {
        val prefix = when (namespace) {
            TokenNamespace.DOWNLOAD -> "jmd-"
            TokenNamespace.SEND -> "jm-"
        }
        return prefix + token
    }

    override fun toString(): String {
        // The token goes through OperationToken.describe instead of being printed raw.
        return "JennaMmsTransactionId(namespace=$namespace, token=${OperationToken.describe(token)})"
    }

    internal companion object
}
