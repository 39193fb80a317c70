/*
 * Runs the account settings screen, which shows either a sign-in row or a log-out row depending on
 * whether a Firebase user is present. onCreate builds the shared chrome and the content rows, and
 * onResume re-reads the auth state so the rows follow changes made elsewhere. Tapping sign-in sets
 * a re-entry flag and disables the row until resetSignIn clears both, while tapping log-out opens
 * a confirmation dialog. The companion's suspend functions do the credential work, log analytics
 * events and call back into the activity to restore the rows when they finish.
 */
package com.lannerix.jennamessages.settings

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.settings.actions.AccountClickListener
import app.messaging2.MessageHandler
import app.ui.AccentActivity
import app.messaging.MessagingHelper
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import app.settings.actions.syncAccount
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import util.setUpContentContainer
import util.setUpRootView
import androidx.viewbinding.ViewBindings

class AccountActivity : AccentActivity(), View.OnClickListener {
    /**
     * Guards against a second sign-in attempt while one is running; set in onClick and cleared
     * only by resetSignIn.
     */
    private var signingIn = false
    private lateinit var binding: MessagingHelper
    lateinit var contentBinding: MessageHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagingHelper.inflateBinding(layoutInflater)
        contentBinding = contentBinding(layoutInflater, binding.second as FrameLayout, R.layout.content_settings_account)

        setContentView(binding.first as LinearLayout)
        (binding.first as LinearLayout).setUpRootView()
        (binding.second as FrameLayout).setUpContentContainer()
        setSupportActionBar(binding.third as MaterialToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        (binding.fourth as TextView).setText(R.string.account_heading)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set click listeners
        (contentBinding.second as LinearLayout).setOnClickListener(this)
        (contentBinding.first as LinearLayout).setOnClickListener(this)

        updateSignInState()
    }

    /**
     * Inflates the account content into the container and wraps its three views: first is the
     * log-out row, second the sign-in row, third the status text.
     */
    private fun contentBinding(
        inflater: LayoutInflater,
        container: FrameLayout,
        layoutResId: Int,
    ): MessageHandler {
        val contentView = inflater.inflate(layoutResId, container, false)
        container.addView(contentView)
        // missingId moves forward after each view is found, so the exception names the first
        // absent view; with the log-out row present but the sign-in row absent, it names
        // sign_in_setting.
        var missingId = R.id.log_out_setting
        val logoutSetting = ViewBindings.findChildViewById<View>(contentView, R.id.log_out_setting) as LinearLayout?
        if (logoutSetting != null) {
            missingId = R.id.sign_in_setting
            val signInSetting = ViewBindings.findChildViewById<View>(contentView, R.id.sign_in_setting) as LinearLayout?
            if (signInSetting != null) {
                missingId = R.id.sign_in_status
                val signInStatus = ViewBindings.findChildViewById<View>(contentView, R.id.sign_in_status) as TextView?
                if (signInStatus != null) {
                    return MessageHandler(logoutSetting, signInSetting, signInStatus, 4)
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(missingId))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Re-checks here so the rows reflect a sign-in or sign-out that finished while the screen
        // was paused.
        updateSignInState()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.log_out_setting -> {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setTitle(R.string.account_logout_confirm_title)
                builder.setMessage(R.string.account_logout_confirm_content)
                val listener = AccountClickListener(this)
                builder.setPositiveButton(R.string.account_logout_confirm_title, listener)
                // The cancel button has no listener, so it only dismisses the dialog.
                builder.setNegativeButton(R.string.button_cancel, null)
                builder.create().show()
            }

            R.id.sign_in_setting -> {
                // Repeated taps are dropped while an attempt is in flight, and the status text
                // shows the running message until resetSignIn restores the summary.
                if (signingIn) return
                signingIn = true
                (contentBinding.second as LinearLayout).isEnabled = false
                (contentBinding.third as TextView).setText(R.string.account_sign_in_running)
                syncAccount()
            }
        }
    }

    fun app(): JennaMessagesApplication = getApplication() as JennaMessagesApplication

    fun updateSignInState() {
        // Exactly one of the two rows is visible: a signed-in user gets the log-out row, and a
        // null currentUser gets the sign-in row.
        val signedIn = app().googleAuthManager.firebaseAuth.currentUser != null
        (contentBinding.first as LinearLayout).visibility = if (signedIn) View.VISIBLE else View.GONE
        (contentBinding.second as LinearLayout).visibility = if (signedIn) View.GONE else View.VISIBLE
    }

    /**
     * Undoes what onClick set for an attempt: clears the flag, re-enables the sign-in row and puts
     * back the summary text.
     */
    fun resetSignIn() {
        signingIn = false
        (contentBinding.second as LinearLayout).isEnabled = true
        (contentBinding.third as TextView).setText(R.string.account_sign_in_summary)
    }

    private fun resetAfterLogout() {
        (contentBinding.first as LinearLayout).isEnabled = true
        updateSignInState()
    }

    companion object {
        /**
         * Failures are only logged as an analytics event and never shown, so a failed upsert does
         * not undo the sign-in; cancellation is rethrown so the calling coroutine still stops.
         */
        private suspend fun syncUser(app: JennaMessagesApplication, account: GoogleIdTokenCredential) {
            try {
                app.authenticatedUserSynchronizer.syncUserWithToken(account)
                (app.analytics.firebase as FirebaseAnalytics).logEvent("user_upsert_succeeded", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                (app.analytics.firebase as FirebaseAnalytics).logEvent("user_upsert_failed", null)
            }
        }

        /**
         * resetAfterLogout runs in finally, so the rows are refreshed after success, after the
         * error toast, and on cancellation too; only a clear that does not throw logs the logout
         * event.
         */
        suspend fun logout(activity: AccountActivity) {
            try {
                activity.app().googleAuthManager.clearCredentials()
                (activity.app().analytics.firebase as FirebaseAnalytics).logEvent("logout", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(activity, R.string.account_logout_error, Toast.LENGTH_SHORT).show()
            } finally {
                activity.resetAfterLogout()
            }
        }

        /**
         * The sign-in of this screen's row and of the home card's prompt: [resetSignIn] ends the
         * attempt on the screen, [updateSignInState] shows the signed-in state.
         */
        suspend fun signInWithGoogle(activity: Activity, resetSignIn: () -> Unit, updateSignInState: () -> Unit) {
            // Takes a plain Activity and two callbacks rather than an AccountActivity, so the
            // caller decides which views are reset.
            val app = activity.application as JennaMessagesApplication
            (app.analytics.firebase as FirebaseAnalytics).logEvent("google_sign_in_started", null)
            // The finally block calls resetSignIn on every exit from the token request: success,
            // coroutine cancellation, a cancelled credential request, or any other error.
            val user: GoogleIdTokenCredential = try {
                app.googleAuthManager.getGoogleIdToken(activity)
            } catch (e: CancellationException) {
                // Caught ahead of the general handler so coroutine cancellation propagates instead
                // of being logged and toasted as a sign-in failure.
                throw e
            } catch (e: GetCredentialCancellationException) {
                // Silently ends the attempt for this failure type
                return
            } catch (e: Exception) {
                (app.analytics.firebase as FirebaseAnalytics).logEvent("google_sign_in_failed", null)
                Toast.makeText(activity, R.string.account_sign_in_error, Toast.LENGTH_SHORT).show()
                return
            } finally {
                resetSignIn()
            }
            (app.analytics.firebase as FirebaseAnalytics).logEvent("google_sign_in_succeeded", null)
            // Reached only once a token was obtained; the user sync that follows is awaited, but
            // its non-cancellation exceptions are caught inside syncUser.
            updateSignInState()
            syncUser(app, user)
        }
    }
}
