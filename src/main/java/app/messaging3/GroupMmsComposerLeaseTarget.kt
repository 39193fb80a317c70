/*
 * Groups the draft's thread recipients with a lease binding and owner key, compared by value.
 */
package app.messaging3

import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseTargetBinding
import app.mms2.ThreadRecipients

internal data class GroupMmsComposerLeaseTarget(
  val draftTarget: ThreadRecipients,
  val binding: LeaseTargetBinding,
  val ownerKey: LeaseOwnerKey,
)
