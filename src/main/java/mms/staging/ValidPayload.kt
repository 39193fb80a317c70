package mms.staging

/**
 * ByteArray is compared by reference in generated equals and hashCode, not by contents.
 */
data class ValidStagingPayload(val payload: ByteArray) : ManagedStagingFileDecision {
    override fun toString(): String = "Valid(payload=${payload.contentToString()})"
}
