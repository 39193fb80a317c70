/*
 * Tests Google sign-in from the account settings screen and from the home screen's sign-in card,
 * using test stubs. CredentialServiceShadow supplies the device account or an error, and
 * LocalBackend records the user upsert. The flow is followed through FirebaseAnalytics'
 * loggedEvents list. reset signs out, clears events and restores a device account, so each test
 * starts from the same stub state. Sign-in and the upsert finish asynchronously, so each click is
 * followed by Screens.idleUntil on an event or a view state. The tests then check the event order,
 * the stored email, which rows and prompts are visible, the toasts, and whether a user is signed
 * in.
 */
package com.lannerix.jennamessages.settings

import android.view.View
import android.widget.TextView
import android.credentials.GetCredentialException
import com.lannerix.jennamessages.stubs.CredentialServiceShadow as Provider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.stubs.LocalBackend
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The event list is fetched once, and every test clears and reads this same list.
     */
    private val events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun reset() {
        auth.signOut()
        events.clear()
        Provider.deviceAccount = Provider.Account("ann@example.com", "Ann")
        // No injected credential error, so sign-in depends only on deviceAccount.
        Provider.nextError = null
    }

    /**
     * By default a freshly set-up AccountActivity is used; a caller can pass any screen that has
     * the sign_in_setting row.
     */
    private fun signIn(screen: android.app.Activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()): android.app.Activity {
        screen.findViewById<View>(R.id.sign_in_setting).performClick()
        return screen
    }

    @Test
    fun signInSyncsTheUserAndLogOutSignsOut() {
        // The account screen is reached through Screens.settings with btn_accounts instead of by
        // building the activity directly.
        val screen = signIn(Screens.settings(R.id.btn_accounts))
        Screens.idleUntil { "user_upsert_succeeded" in events }
        assertEquals(listOf("google_sign_in_started", "google_sign_in_succeeded", "user_upsert_succeeded"), events)
        // The backend keys users by the Firebase uid, so a missing entry fails on the !!.
        val stored = LocalBackend.get().users.users[auth.currentUser!!.uid]!!
        assertEquals("ann@example.com", stored.getString("email"))
        // After sign-in the sign-in row is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sign_in_setting).visibility)

        // Log-out asks for confirmation first, and clicking the dialog's positive button confirms
        // it.
        screen.findViewById<View>(R.id.log_out_setting).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idleUntil { "logout" in events }
        assertNull(auth.currentUser)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.sign_in_setting).visibility)
    }

    @Test
    fun homeCardSignsInAsTheAccountScreenDoes() {
        // No account on the device: the failure shows and the prompt stays; with one the user reaches the backend.
        Provider.deviceAccount = null
        val main = StartApp.launch().get()
        val prompt = main.findViewById<View>(R.id.sign_in_prompt)
        main.findViewById<View>(R.id.sign_in_button).performClick()
        Screens.idleUntil { "google_sign_in_failed" in events }
        // With no device account, the failure shows as a toast and the prompt stays visible.
        assertTrue(ShadowToast.showedToast("Sign-in failed"))
        assertEquals(View.VISIBLE, prompt.visibility)

        // Clearing the events means the second attempt's sequence is checked on its own.
        events.clear()
        Provider.deviceAccount = Provider.Account("ann@example.com", "Ann")
        main.findViewById<View>(R.id.sign_in_button).performClick()
        Screens.idleUntil { "user_upsert_succeeded" in events }
        assertEquals(listOf("google_sign_in_started", "google_sign_in_succeeded", "user_upsert_succeeded"), events)
        assertEquals("ann@example.com", LocalBackend.get().users.users[auth.currentUser!!.uid]!!.getString("email"))
        assertEquals(View.GONE, prompt.visibility)
    }

    @Test
    fun failedUserSyncLeavesTheUserSignedIn() {
        // The next user upsert answers with status 500.
        LocalBackend.get().users.nextStatus = 500
        val screen = signIn()
        Screens.idleUntil { "user_upsert_failed" in events }
        // The failed upsert does not sign the user out, and the log-out row stays visible.
        assertTrue(auth.currentUser != null)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.log_out_setting).visibility)
    }

    @Test
    fun failedOrCancelledSignInResetsTheRow() {
        // The first pass removes the device account, which fails sign-in. The second pass injects
        // a user-cancelled credential error.
        for (cancelled in listOf(false, true)) {
            events.clear()
            // No account on the device fails the sign-in; the user cancelling ends it quietly.
            if (cancelled) Provider.nextError = GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled") else Provider.deviceAccount = null
            // Only the failure pass expects the failed event and the toast; cancelling ends
            // silently.
            val failedEvent = !cancelled
            val screen = signIn()
            val row = screen.findViewById<View>(R.id.sign_in_setting)
            // The row is enabled again once the attempt ends, which holds for both outcomes,
            // including the one that logs no event.
            Screens.idleUntil { row.isEnabled }
            assertEquals("Sign in to classify your messages", screen.findViewById<TextView>(R.id.sign_in_status).text.toString())
            assertEquals(failedEvent, "google_sign_in_failed" in events)
            assertEquals(failedEvent, ShadowToast.showedToast("Sign-in failed"))
            assertNull(auth.currentUser)
            // Clears recorded toasts so the cancelled pass cannot see the toast from the failure
            // pass.
            ShadowToast.reset()
        }
    }
}
