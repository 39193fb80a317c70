package mms.staging

/** Identifies a transport callback by operation, token and owner; the token is redacted in diagnostics. */
data class MmsTransportCallbackIdentity(
    val operation: CallbackOwner,
    val token: String,
    val owner: CallbackOperation,
) {
    /**
     * Replaces the generated toString, so enclosing data classes never print the raw token either.
     */
    override fun toString(): String =
        "MmsTransportCallbackIdentity(operation=$operation, token=${OperationToken.describe(token)}, owner=$owner)"
}
