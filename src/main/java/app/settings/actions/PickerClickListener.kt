package app.settings.actions

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import appearance.AppearanceMode
import app.ui.AccentActivity
import app.ui.AccentColor as AccentOption
import util.getAppAppearanceMode
import com.lannerix.jennamessages.settings.AppearanceActivity
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlin.enums.EnumEntries

class PickerClickListener(
    private val host: AccentActivity,
    private val data: Any?,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // kind sets the type of data. 0 and 1 treat it as the entries that which indexes. Any
        // other value treats it as an optional callback.
        when (kind) {
            0 -> {
                val accent = (data as EnumEntries<AccentOption>)[which]
                val activity = host as AppearanceActivity
                activity.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit().putString("accent", accent.key).apply()
                dialog.dismiss()
                // apply() updates the in-memory preferences at once, so the recreated activity
                // reads the new accent.
                activity.recreate()
            }
            1 -> {
                val mode = (data as EnumEntries<AppearanceMode>)[which]
                val activity = host as AppearanceActivity
                activity.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit()
                    .putString("appearance_mode", mode.key)
                    .apply()
                // The label is resolved from preferences again instead of from mode.
                (activity.contentBinding.third as TextView).setText(
                    activity.getAppAppearanceMode().labelRes
                )
                dialog.dismiss()
            }
            else -> {
                // which indexes pendingDraftResult. The callback gets the subscriptionId only
                // after it is persisted.
                val subscription = (host as ConversationActivity).pendingDraftResult[which]
                host.persistSubscription(subscription)
                dialog.dismiss()
                (data as ((Any?) -> Unit)?)?.invoke(subscription.subscriptionId)
            }
        }
    }
}
