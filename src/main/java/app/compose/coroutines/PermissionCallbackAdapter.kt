/*
 * Delivers a permission request result to one of two screens, picked by kind: 0 treats the target
 * as a NewConversationActivity, and any other value treats it as a SearchFragment. The same kind
 * selects the method reference that is exposed as the function delegate. Equality and hashing both
 * go through that delegate.
 */
package app.compose.coroutines

import androidx.activity.result.ActivityResultCallback
import app.search.SearchFragment
import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlin.jvm.internal.FunctionAdapter

internal class PermissionCallbackAdapter(
    private val target: Any,
    private val kind: Int,
) : ActivityResultCallback<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = when (kind) {
        0 -> (target as NewConversationActivity)::onContactsPermissionResult
        else -> (target as SearchFragment)::onReadSmsPermissionResult
    }

    /**
     * Two callbacks are equal exactly when their delegate method references are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ActivityResultCallback<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onActivityResult(p1: Any?) {
        when (kind) {
            0 -> {
                // The result is cast to Boolean, so any other result type throws here.
                val granted = p1 as Boolean
                val activity = target as NewConversationActivity
                activity.updatePermissionCard()
                // Without permission, the contacts are emptied and the list redrawn. With
                // permission, the contact observer is registered before contacts are loaded.
                if (!granted) {
                    activity.contacts = emptyList()
                    activity.refreshRecipientList()
                } else {
                    activity.registerContactObserver()
                    activity.loadContacts(true)
                }
            }
            else -> {
                val granted = p1 as Boolean
                val search = target as SearchFragment
                if (!granted) search.showIdleState() else search.startSearch()
            }
        }
    }
}
