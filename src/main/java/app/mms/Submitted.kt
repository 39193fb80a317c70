/*
 * Submit outcome carrying an MmsTransportCallbackIdentity value for the submission.
 */
package app.mms

import mms.staging.MmsTransportCallbackIdentity

data class Submitted(
    val callbackIdentity: MmsTransportCallbackIdentity,
) : SubmitOutcome
