package registration

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import app.draft.DispatchState
import app.draft.FailureCause
import app.draft.Operation
import app.draft.RecoveryStore
import mms.staging.MmsOutgoingCallbackCorrelation
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.StagingKind
import mms.staging.WapPushCodec

/**
 * Hands a staged M-Send.req to the platform: SmsManager.sendMultimediaMessage gets the send
 * source's content URI and the transport callback PendingIntent that MmsTransportCallbackReceiver
 * takes. The journal says DISPATCHED before the platform is called, so a process that dies in
 * between leaves an operation recovery settles from the callback or the callback window.
 */
internal class CallbackRegistrar(context: Context) {
    private val appContext = context.applicationContext
    private val journal = RecoveryStore(appContext)

    /**
     * [identity]'s token is the staged PDU's token. A platform refusal fails the operation at once
     * (FINALIZE_FAILED_PENDING, TRANSPORT_FAILED); recovery then finishes it.
     */
    fun dispatch(
        identity: MmsTransportCallbackIdentity,
        operation: Operation,
        correlation: MmsOutgoingCallbackCorrelation,
    ): Operation {
        val dispatched = operation.copy(state = DispatchState.DISPATCHED, attemptToken = identity.token)
        if (!journal.update(dispatched)) return operation
        val callback = PendingIntent.getBroadcast(
            appContext,
            identity.token.hashCode(),
            WapPushCodec.buildCallbackIntent(appContext, identity),
            // The platform adds the result extras (M-Send.conf, HTTP status) to the intent.
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
        )
        val source = WapPushCodec.buildStagingUri(appContext, StagingKind.SEND_SOURCE, identity.token)
        return try {
            smsManager(operation.subscriptionId).sendMultimediaMessage(appContext, source, null, null, callback)
            journal.find(dispatched.key) ?: dispatched
        } catch (e: RuntimeException) {
            val failed = dispatched.copy(state = DispatchState.FINALIZE_FAILED_PENDING, failure = FailureCause.TRANSPORT_FAILED.name)
            journal.update(failed)
            failed
        }
    }

    private fun smsManager(subscriptionId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= 31) {
            appContext.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
}
