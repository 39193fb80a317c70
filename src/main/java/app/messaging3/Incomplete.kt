/*
 * An exit failure holding the SMS and MMS errors, either of which may be null.
 */
package app.messaging3

import app.mms2.FailureResult
import app.sms.PersistenceError

internal data class Incomplete(
    val smsFailure: PersistenceError?,
    val mmsFailure: FailureResult?,
) : ExitFailure
