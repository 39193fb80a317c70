package receiversupport

import android.content.BroadcastReceiver
import app.receivers.work.runReceiverWork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Runs a receiver's work off the main thread after goAsync: failures are logged under tag and the
 * broadcast is finished in every case.
 */
fun BroadcastReceiver.launchAsync(tag: String, block: suspend (BroadcastReceiver.PendingResult) -> Unit) {
    val pendingResult = goAsync()
    receiverScope.launch { pendingResult.runReceiverWork(tag, block) }
}
