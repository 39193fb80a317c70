package app.settings.actions

import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.DiagnosticsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun DiagnosticsActivity.unlock(password: String) {
    lifecycleScope.launch {
        try {
            if (access.verifyPassword(password)) {
                (getSystemService(InputMethodManager::class.java)).hideSoftInputFromWindow(unlockContent.second.windowToken, 0)
                // The entered password is cleared only after it verifies.
                unlockContent.second.text?.clear()
                showDiagnostics()
            } else {
                unlockContent.first.error = getString(R.string.diagnostics_unlock_wrong_password)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            unlockContent.first.error = getString(R.string.diagnostics_unlock_failed)
        } finally {
            // Runs on every outcome, so another attempt is always possible.
            submitting = false
            unlockContent.third.isEnabled = true
        }
    }
}
