/*
 * Runs one deferred action on a stored target, chosen by kind, and casts the target to the type
 * that kind needs, so a mismatched pair throws ClassCastException on invoke. Kinds 0 and 1 report
 * an unsupported credential manager failure, 2 and 3 hand a DispatchRunnable to the target's
 * executor, 4 removes a file's path from the shared ActiveFiles set under its lock, 5 triggers a
 * pending job, and every other kind resolves and checks a preferences file.
 */
package R

import app.bridge.CallbackAdapter
import credentials.ClearCredentialFailure
import credentials.UnsupportedCredentialFailure
import datastore.FileProducer
import dispatch.DispatchRunnable
import jobs.PendingJob
import queue.TaskQueue
import storage.ActiveFiles
import tasks.TaskCompletionListener
import worker.BackgroundWorker
import java.io.File

class DeferredAction(
    val target: Any,
    val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val credentialManagerError = "Your device doesn't support credential manager"
                (target as CallbackAdapter).onFailureResult(
                    ClearCredentialFailure("androidx.credentials.TYPE_CLEAR_CREDENTIAL_UNSUPPORTED_EXCEPTION", credentialManagerError),
                )
                Unit
            }
            1 -> {
                val credentialManagerError = "Your device doesn't support credential manager"
                (target as TaskCompletionListener).onFailure(UnsupportedCredentialFailure(credentialManagerError))
                Unit
            }
            2 -> {
                val b = target as TaskQueue
                b.executor().execute(DispatchRunnable(b, 5))
            }
            3 -> {
                val b = target as BackgroundWorker
                b.executor().execute(DispatchRunnable(b, 6))
            }
            4 -> {
                synchronized(ActiveFiles.lock) {
                    ActiveFiles.paths.remove((target as File).absolutePath)
                }
                Unit
            }
            5 -> {
                (target as PendingJob).trigger()
                Unit
            }
            else -> {
                val produced = (target as FileProducer).invoke()
                val f = produced as File
                val b = f.name
                // The extension is the text after the last dot, or empty if there is none:
                // "user.preferences_pb" passes, while "user" or "user.pb" fails check with
                // IllegalStateException.
                val extension = b.substringAfterLast('.', "")
                check(extension == "preferences_pb") {
                    "File extension for file: $produced does not match required extension for" +
                            " Preferences file: preferences_pb"
                }
                f.absoluteFile
            }
        }
}
