package app.messaging3

import app.mms2.FailureResult
import app.sms.PersistenceError as ProviderResult

/**
 * Either failure may be null, and nothing here rejects both being null.
 */
internal data class Incomplete(
    val smsFailure: ProviderResult?,
    val mmsFailure: FailureResult?,
) : ExitFailure
