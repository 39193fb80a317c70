/*
 * Builds the application's diagnostics report in a lifecycle coroutine, shows it in the content
 * text view and, when copy is true, puts it on the clipboard and shows a toast. Any failure other
 * than cancellation shows a load-failed message instead. The finally step clears the loading flag
 * and re-enables both buttons on every outcome.
 */
package app.settings.actions

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.DiagnosticsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun DiagnosticsActivity.loadDiagnostics(copy: Boolean) {
    lifecycleScope.launch {
        try {
            val report = (application as JennaMessagesApplication).diagnostics.buildReport()
            (content.second as TextView).text = report
            if (copy) {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText("Jenna Messages diagnostics", report)
                )
                Toast.makeText(this@loadDiagnostics, R.string.diagnostics_copied, Toast.LENGTH_SHORT).show()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the general Exception catch below does not report it as
            // a load failure.
            throw error
        } catch (_: Exception) {
            (content.second as TextView).setText(R.string.diagnostics_load_failed)
            Toast.makeText(this@loadDiagnostics, R.string.diagnostics_load_failed, Toast.LENGTH_LONG).show()
        } finally {
            loading = false
            (content.first as MaterialButton).isEnabled = true
            (content.third as MaterialButton).isEnabled = true
        }
    }
}
