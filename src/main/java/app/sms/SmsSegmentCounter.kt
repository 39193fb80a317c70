package app.sms

import android.content.Context
import android.telephony.SmsManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Counts the SMS parts a body takes on a SIM, as SmsManager divides it for sending. */
class SmsSegmentCounter(context: Context) {
    private val context: Context = context.applicationContext

    /** Where [countSegments] runs: the platform call may block. */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    fun countSegments(body: String, subscriptionId: Int): FailureSource =
        try {
            val manager = context.getSystemService(SmsManager::class.java)?.createForSubscriptionId(subscriptionId)
            if (manager == null) Unavailable else SegmentCount(manager.divideMessage(body).size)
        } catch (_: SecurityException) {
            Denied
        } catch (_: UnsupportedOperationException) {
            Unavailable
        } catch (_: IllegalStateException) {
            Transient
        } catch (_: IllegalArgumentException) {
            FailureSource.Rejected
        } catch (e: Exception) {
            PlatformFault(e)
        }
}
