/*
 * Decides whether to route a content location from the carrier's enabledNotifyWapMMSC setting.
 * wapMmscCheck first checks coroutine cancellation and the subscription id, then reads carrier
 * config through the repository's source. It maps a missing flag, a non-Boolean flag or a Boolean
 * flag to a FailedDecision or a Routed result.
 */
package app.mms

import android.telephony.SubscriptionManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineContext.wapMmscCheck(subscriptionId: Int, provider: IncomingMmsRepository, contentLocation: String): IncomingMmsDecision {
    // Throws at once if the job is cancelled, before any platform call.
    ensureActive()

    return if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) FailedDecision(InvalidSubscriptionId)
    else try {
        provider.source.carrierConfigValues(subscriptionId).payload
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: UnsupportedOperationException) {
        return FailedDecision(UnsupportedSubscription)
    } catch (exception: Exception) {
        return FailedDecision(PlatformFailure(exception))
    }.let { wapMmscPayload ->
        when {
            // A present key whose value is not a Boolean, including null, yields
            // UnexpectedWapMmscFlagType with the class name or "null".
            !wapMmscPayload.containsKey("enabledNotifyWapMMSC") -> FailedDecision(MissingWapMmscFlag())
            else -> {
                // A false flag still yields Routed, but takeIf makes the location null.
                val wapMmscEnabled = wapMmscPayload["enabledNotifyWapMMSC"]
                // The content location is routed only when the carrier enables WAP MMSC notification.
                if (wapMmscEnabled !is Boolean) FailedDecision(UnexpectedWapMmscFlagType(wapMmscEnabled?.javaClass?.name ?: "null"))
                else Routed(StageRevision(contentLocation.takeIf { wapMmscEnabled }))
            }
        }
    }
}
