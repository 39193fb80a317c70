/*
 * Timeline result holding the SMS failure and the MMS failure together. Its toString labels it
 * Failure.
 */
package app.messaging3

import app.mms2.FailureResult
import app.sms.PersistenceError

data class Failure3(
    val smsFailure: PersistenceError,
    val mmsFailure: FailureResult,
) : TimelineResult {
    override fun toString(): String = "Failure(smsFailure=$smsFailure, mmsFailure=$mmsFailure)"
}
