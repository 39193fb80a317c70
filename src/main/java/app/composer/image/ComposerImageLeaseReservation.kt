/*
 * Holds an owner's reserved token and its positive reservation time, optional binding and
 * fingerprint.
 */
package app.composer.image

internal data class ComposerImageLeaseReservation(
  val ownerKey: LeaseOwnerKey,
  val token: ComposerImageToken,
  val reservedAtMillis: Long,
  val targetBinding: ComposerImageLeaseTargetBinding?,
  val requestFingerprint: ComposerImageImportFingerprint?,
) {
  init {
    require(reservedAtMillis > 0L)
  }
}
