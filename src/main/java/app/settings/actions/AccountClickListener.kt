/*
 * Dialog click handler that disables the account content view, then calls the account logout
 * inside the activity's lifecycle coroutine scope.
 */
package app.settings.actions

import android.content.DialogInterface
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.settings.AccountActivity
import kotlinx.coroutines.launch

class AccountClickListener(private val activity: AccountActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (activity.contentBinding.first as LinearLayout).isEnabled = false
        activity.lifecycleScope.launch {
            AccountActivity.logout(activity)
        }
    }
}
