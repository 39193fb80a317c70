/*
 * Starts Google sign-in in the activity's lifecycle scope, passing resetSignIn and
 * updateSignInState as callbacks.
 */
package app.settings.actions

import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.settings.AccountActivity
import kotlinx.coroutines.launch

fun AccountActivity.syncAccount() {
    lifecycleScope.launch {
        AccountActivity.signInWithGoogle(this@syncAccount, ::resetSignIn, ::updateSignInState)
    }
}
