/*
 * Watches WorkManager jobs tagged with the SmsClassificationWorker class name and triggers entity
 * extraction on the fragment when no such job exists or the first one has finished.
 */
package app.ai

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lannerix.jennamessages.ai.SmsClassificationWorker
import kotlinx.coroutines.flow.collectLatest

class SmsClassificationRunner(
    private val owner: HomeFragment,
    private val workManager: WorkManager
) {

    suspend fun run() {

       workManager
           .getWorkInfosByTagFlow(SmsClassificationWorker::class.java.name)
           .collectLatest {
               val otpBackfillWorkerInfo = it.firstOrNull()
               // Only the first WorkInfo is checked; a CANCELLED, ENQUEUED, RUNNING or BLOCKED
               // first job does not trigger extraction.
               if(otpBackfillWorkerInfo == null || otpBackfillWorkerInfo.state == WorkInfo.State.SUCCEEDED || otpBackfillWorkerInfo.state == WorkInfo.State.FAILED) {
                   owner.runEntityExtraction()
               }
           }
    }
}
