/*
 * A DraftComposerState case whose draft and SmsShadow may each be null.
 */
package app.messaging3

import app.mms2.SmsShadow
import app.sms.Draft

internal data class ReadyComposerState(
  val draft: Draft?,
  val evidence: SmsShadow?,
) : DraftComposerState {
  override fun toString(): String = "Ready(draft=$draft, evidence=$evidence)"
}
