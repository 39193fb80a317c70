package app.compose.coroutines

import androidx.activity.OnBackPressedCallback
import app.ui.AccentActivity
import com.lannerix.jennamessages.compose.NewConversationActivity
import com.lannerix.jennamessages.thread.ConversationActivity

/**
 * The back callback of the project's screens, chosen by origin: 0 the new-conversation screen,
 * 1 the conversation screen. (Origin 2, FragmentManager's own callback copied in from the library,
 * is left to the library: it reaches FragmentManager's package-private transition state.)
 */
class BackCancelHandler(enabled: Boolean) : OnBackPressedCallback(enabled) {
    var origin: Int = 0
    var source: Any? = null

    /**
     * @param activity the AccentActivity receiving back presses.
     *
     * @param origin selects which kind of owner this handler serves.
     */
    constructor(activity: AccentActivity, origin: Int) : this(true) {
        this.origin = origin
        source = activity
    }

    override fun handleOnBackPressed() {
        when (origin) {
            // Back cancels the new conversation once nothing is being opened.
            0 -> (source as NewConversationActivity).closeWhenIdle()
            // The conversation screen's back step: the draft and the composer image are settled first.
            else -> (source as ConversationActivity).leaveConversation()
        }
    }

    override fun handleOnBackCancelled() = handleBackCancelled()

    fun handleBackCancelled() {
        // No screen of the project's origins acts on a cancelled back gesture.
    }

    fun onBackStarted() {}
}
