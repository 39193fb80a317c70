/*
 * Checks the entered password in a lifecycle coroutine. On success it hides the keyboard, clears
 * the field and shows diagnostics; otherwise it sets a wrong-password error on the input layout.
 * Any exception other than cancellation sets an unlock-failed error, and the finally step clears
 * the submitting flag and re-enables the submit button.
 */
package app.settings.actions

import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.DiagnosticsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun DiagnosticsActivity.unlock(password: String) {
    lifecycleScope.launch {
        try {
            if (access.verifyPassword(password)) {
                (getSystemService(InputMethodManager::class.java)).hideSoftInputFromWindow((unlockContent.second as TextInputEditText).windowToken, 0)
                (unlockContent.second as TextInputEditText).text?.clear()
                showDiagnostics()
            } else {
                (unlockContent.first as TextInputLayout).error = getString(R.string.diagnostics_unlock_wrong_password)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            (unlockContent.first as TextInputLayout).error = getString(R.string.diagnostics_unlock_failed)
        } finally {
            submitting = false
            (unlockContent.third as MaterialButton).isEnabled = true
        }
    }
}
