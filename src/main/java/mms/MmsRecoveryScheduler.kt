package mms

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannerix.jennamessages.mms.outgoing.OutgoingMmsRecoveryWorker
import recovery.OutgoingMmsWork

/** Hands a reserved outgoing MMS operation to the recovery work for its token. */
object MmsRecoveryScheduler {
    /** KEEP: recovery already queued or running for the token stays as it is. */
    fun schedule(context: Context, token: String) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            OutgoingMmsWork.workName(token),
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OutgoingMmsRecoveryWorker>()
                .setInputData(workDataOf("stable_operation_token" to token))
                .build(),
        )
    }
}
