/*
 * Queues WorkManager jobs that drive incoming MMS operations: an immediate step or a delayed wait
 * per operation token, plus a one-off and a 12-hour periodic recovery sweep. All of them run
 * IncomingMmsRecoveryWorker; token requests carry the token in their input data, while sweep
 * requests carry none. Each job kind has its own unique work name, so a wait for a token never
 * replaces that token's steps.
 */
package app.mms

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker
import java.util.concurrent.TimeUnit

object IncomingMmsScheduler {
  @JvmStatic fun enqueueStep(context: Context, token: String) {
    // APPEND_OR_REPLACE chains a new step after unfinished work of the same name, so steps for one
    // token run one after another.
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
      "incoming-mms-step-$token",
      ExistingWorkPolicy.APPEND_OR_REPLACE,
      buildTokenRequest(token = token, delayMillis = 0L),
    )
  }

  @JvmStatic fun enqueueWait(
    wakeAtMillis: Long,
    context: Context,
    token: String,
  ) {
    // A wake time already past is clamped to 0: wakeAt 1000 with now 1500 gives -500, then 0, so
    // the job runs at once.
    val delayMillis = (wakeAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
    // REPLACE drops any pending wait for this token, so only the latest wake time stands.
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
      "incoming-mms-wait-$token",
      ExistingWorkPolicy.REPLACE,
      buildTokenRequest(token = token, delayMillis = delayMillis),
    )
  }

  @JvmStatic fun enqueueRecoverySweep(context: Context) {
    schedulePeriodicRecovery(context = context)
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
      "incoming-mms-recovery-sweep",
      ExistingWorkPolicy.APPEND_OR_REPLACE,
      OneTimeWorkRequest.Builder(IncomingMmsRecoveryWorker::class.java).build(),
    )
  }

  @JvmStatic fun schedulePeriodicRecovery(context: Context) {
    val request = PeriodicWorkRequest.Builder(IncomingMmsRecoveryWorker::class.java, 12, TimeUnit.HOURS).build()
    // Best effort: scheduling failures and slow confirmations are ignored.
    val operation = try {
      // KEEP leaves an existing periodic job untouched, so repeated calls do not restart its
      // 12-hour cycle.
      WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
        "incoming-mms-periodic-recovery",
        ExistingPeriodicWorkPolicy.KEEP,
        request,
      )
    } catch (e: RuntimeException) {
      return
    }
    try {
      // Waits at most 2 seconds for confirmation; on interrupt the thread's flag is set again so
      // callers can still see it.
      operation.result.get(2L, TimeUnit.SECONDS)
    } catch (e: InterruptedException) {
      try {
        Thread.currentThread().interrupt()
      } catch (ignored: RuntimeException) {
      }
    } catch (e: Exception) {
    }
  }

  @JvmStatic fun buildTokenRequest(
    token: String,
    delayMillis: Long,
  ): OneTimeWorkRequest {
    return OneTimeWorkRequest.Builder(IncomingMmsRecoveryWorker::class.java)
      .setInputData(
        workDataOf(
          "stable_operation_token" to token,
        ),
      )
      .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
      .build()
  }

  /** Queues a step for every operation that can move on by itself (IncomingMmsRecoveryWorker without a token). */
  suspend fun runRecoverySweep(context: Context): RecoverySweepResult {
    // Only operations in SWEPT_STATES get a step, and the result is returned empty whatever was
    // queued.
    DispositionState.loadAll(context)
      .filter { it.state in SWEPT_STATES }
      .forEach { enqueueStep(context, it.token) }
    return RecoverySweepResult()
  }

  /** States a step moves on without waiting for the platform or the user. */
  private val SWEPT_STATES = setOf(
    IncomingMmsState.PREPARED,
    IncomingMmsState.RETRIEVE_PROCESSING,
    IncomingMmsState.PROTOCOL_RESPONSE_PENDING,
    IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE,
    IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
  )
}
