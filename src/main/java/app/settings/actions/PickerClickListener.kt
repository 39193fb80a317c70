/*
 * One dialog click handler whose kind value picks among three actions on the selected index. Kind
 * 0 stores the chosen accent key and recreates the appearance screen. Kind 1 stores the fallback
 * avatar style key and refreshes its label. Any other kind saves the chosen subscription from the
 * conversation's pendingDraftResult and passes its id to an optional callback held in data.
 */
package app.settings.actions

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import app.avatars.AvatarStyle as StyleOption
import app.ui.AccentActivity
import app.ui.AccentColor as AccentOption
import app.util.CharUtils
import com.lannerix.jennamessages.settings.AppearanceActivity
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlin.enums.EnumEntries

class PickerClickListener(
    private val host: AccentActivity,
    private val data: Any?,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                // which indexes straight into the enum entries, so the dialog's item order must
                // match the entries' order.
                val accent = (data as EnumEntries<AccentOption>)[which]
                val activity = host as AppearanceActivity
                activity.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit().putString("accent", accent.key).apply()
                dialog.dismiss()
                // Recreation rebuilds the activity after the preference write was queued by apply.
                activity.recreate()
            }
            1 -> {
                val style = (data as EnumEntries<StyleOption>)[which]
                val activity = host as AppearanceActivity
                activity.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fallback_avatar_style", style.key)
                    .apply()
                (activity.contentBinding.third as TextView).setText(
                    CharUtils.resolveFallbackStyle(activity).labelRes
                )
                dialog.dismiss()
            }
            else -> {
                val subscription = (host as ConversationActivity).pendingDraftResult[which]
                host.persistSubscription(subscription)
                dialog.dismiss()
                (data as ((Any?) -> Unit)?)?.invoke(subscription.subscriptionId)
            }
        }
    }
}
