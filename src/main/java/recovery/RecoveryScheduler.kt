package recovery

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannerix.jennamessages.mms.outgoing.OutgoingMmsRecoveryWorker

/** Hands a reserved outgoing MMS operation to its recovery work. */
object RecoveryScheduler {
    /** KEEP: work already queued or running for the token stays as it is. */
    fun schedule(context: Context, operationToken: String) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            OutgoingMmsWork.workName(operationToken),
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OutgoingMmsRecoveryWorker>()
                .setInputData(workDataOf("stable_operation_token" to operationToken))
                .build(),
        )
    }
}
