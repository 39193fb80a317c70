/*
 * Adapts the platform clear-credential OutcomeReceiver to CallbackAdapter, logging each outcome: a
 * result is passed through as is, and any error becomes a ClearCredentialFailure.
 */
package R

import android.credentials.ClearCredentialStateException
import android.os.OutcomeReceiver
import android.util.Log
import app.bridge.CallbackAdapter
import credentials.ClearCredentialFailure

class ClearCredentialCallback(
    val callback: CallbackAdapter,
) : OutcomeReceiver<Void?, ClearCredentialStateException> {
    override fun onResult(result: Void?) {
        Log.i("CredManProvService", "Clear result returned from framework: ")
        callback.onResult(result)
    }

    override fun onError(error: ClearCredentialStateException) {
        Log.i("CredManProvService", "ClearCredentialStateException error returned from framework")
        // The platform exception is not forwarded; the failure is built with only a null argument.
        callback.onFailureResult(
            ClearCredentialFailure(null),
        )
    }
}
