package mms.staging

/** Identifies a transport callback by owner, token and operation; the token is redacted in diagnostics. */
data class MmsTransportCallbackIdentity(
    val owner: CallbackOwner,
    val token: String,
    val operation: CallbackOperation,
) {
    /**
     * Replaces the generated toString, so enclosing data classes never print the raw token either.
     */
    override fun toString(): String =
        "MmsTransportCallbackIdentity(owner=$owner, token=${OperationToken.describe(token)}, operation=$operation)"
}
