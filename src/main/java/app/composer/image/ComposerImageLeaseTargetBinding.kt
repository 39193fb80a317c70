package app.composer.image

/**
 * Binds a reservation to the thread and recipient-set fingerprint it was created for.
 */
internal data class ComposerImageLeaseTargetBinding(
  val threadId: Long,
  val recipientsFingerprint: ComposerImageRecipientSetFingerprint,
) {
  /**
   * A non-positive thread id throws IllegalArgumentException on construction.
   */
  init {
    require(threadId > 0L)
  }
}
