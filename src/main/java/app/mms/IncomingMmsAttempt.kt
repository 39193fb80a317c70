/*
 * Attempt record holding a token, backoff step and creation time; withFinalBackoff returns a copy
 * whose step is 5.
 */
package app.mms

import mms.staging.OperationToken

data class IncomingMmsAttempt(val token: OperationToken, val backoffStep: Int, val createdAtMillis: Long) {
    fun withFinalBackoff(): IncomingMmsAttempt =
        copy(token = token, backoffStep = 5, createdAtMillis = createdAtMillis)
}
