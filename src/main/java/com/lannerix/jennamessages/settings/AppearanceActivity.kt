/*
 * Runs the appearance settings screen, showing the stored accent and appearance mode and letting
 * the user pick new ones from single-choice dialogs. onCreate builds the shared chrome, wraps the
 * content's four views and fills the two value labels. onClick rebuilds each dialog from the
 * current stored value every time it opens. Handling of a picked item goes to PickerClickListener,
 * given a different list and final argument for the accent and mode pickers.
 */
package com.lannerix.jennamessages.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.messaging.MessagingHelper
import app.settings.actions.PickerClickListener
import app.ui.AccentColor as Accent
import app.ui.AccentActivity
import app.avatars.AvatarStyle as AppearanceMode
import com.lannerix.jennamessages.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.getAppAppearanceMode
import util.setUpContentContainer
import util.setUpRootView
import androidx.viewbinding.ViewBindings

class AppearanceActivity : AccentActivity(), View.OnClickListener {
    private lateinit var binding: MessagingHelper
    /**
     * first and fourth are the tappable accent and mode rows; second and third are their value
     * labels.
     */
    lateinit var contentBinding: MessagingHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagingHelper.inflateBinding(layoutInflater)
        contentBinding = contentBinding(layoutInflater, binding.second as FrameLayout, R.layout.content_settings_appearance)

        setContentView(binding.first as LinearLayout)
        (binding.first as LinearLayout).setUpRootView()
        (binding.second as FrameLayout).setUpContentContainer()
        setSupportActionBar(binding.third as MaterialToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        (binding.fourth as TextView).setText(R.string.appearance_heading)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set click listeners
        (contentBinding.first as LinearLayout).setOnClickListener(this)
        (contentBinding.fourth as LinearLayout).setOnClickListener(this)

        // Set current values; an unknown stored accent falls back to neutral
        val sharedPreferences = applicationContext.getSharedPreferences("appearance", 0)
        // The same preferences lookup and fallback are repeated in onClick, so the dialog's
        // checked item matches this label.
        val accentKey = sharedPreferences.getString("accent", null)
        val currentAccent = Accent.entries.firstOrNull { it.key == accentKey } ?: Accent.NEUTRAL
        (contentBinding.second as TextView).setText(currentAccent.labelRes)

        val currentMode = getAppAppearanceMode()
        (contentBinding.third as TextView).setText(currentMode.labelRes)
    }

    /**
     * Looks up the four views in the order they are passed to MessagingHelper; missingId tracks
     * the view being looked up so the exception names the first absent one, for example mode_row
     * when only the last lookup fails.
     */
    private fun contentBinding(
        inflater: LayoutInflater,
        container: FrameLayout,
        layoutResId: Int,
    ): MessagingHelper {
        val contentView = inflater.inflate(layoutResId, container, false)
        container.addView(contentView)
        var missingId = R.id.accent_row
        val accentRow = ViewBindings.findChildViewById<View>(contentView, R.id.accent_row) as LinearLayout?
        if (accentRow != null) {
            missingId = R.id.accent_value
            val accentValue = ViewBindings.findChildViewById<View>(contentView, R.id.accent_value) as TextView?
            if (accentValue != null) {
                missingId = R.id.mode_value
                val modeValue = ViewBindings.findChildViewById<View>(contentView, R.id.mode_value) as TextView?
                if (modeValue != null) {
                    missingId = R.id.mode_row
                    val modeRow = ViewBindings.findChildViewById<View>(contentView, R.id.mode_row) as LinearLayout?
                    if (modeRow != null) {
                        return MessagingHelper(accentRow, accentValue, modeValue, modeRow, 4)
                    }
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

    override fun onClick(view: View) {
        when (view.id) {
            R.id.accent_row -> {
                val accents = Accent.entries
                // Labels are built in enum order, so position i in the dialog is accents[i].
                val names = Array(accents.size) { getString(accents[it].labelRes) }
                val accentKey = applicationContext.getSharedPreferences("appearance", 0).getString("accent", null)
                val currentAccent = accents.firstOrNull { it.key == accentKey } ?: Accent.NEUTRAL
                // Because a missing or unknown key falls back to NEUTRAL, which is itself an
                // entry, indexOf finds a position and the dialog opens with one item checked.
                val checkedIndex = accents.indexOf(currentAccent)
                val builder = MaterialAlertDialogBuilder(this)
                builder.setTitle(R.string.appearance_accent_summary)
                // The accent list goes with 0 here; the mode picker passes its own list with 1.
                val listener = PickerClickListener(this, accents, 0)
                builder.setSingleChoiceItems(names, checkedIndex, listener)
                builder.setNegativeButton(R.string.button_cancel, null)
                builder.create().show()
            }

            R.id.mode_row -> {
                val modes = AppearanceMode.entries
                val names = modes.map { getString(it.labelRes) }.toTypedArray()
                // The checked item comes from getAppAppearanceMode, the same value used for the
                // mode label in onCreate.
                val checkedIndex = modes.indexOf(getAppAppearanceMode())
                val builder = MaterialAlertDialogBuilder(this)
                builder.setTitle(R.string.appearance_mode_summary)
                val listener = PickerClickListener(this, modes, 1)
                builder.setSingleChoiceItems(names, checkedIndex, listener)
                // This dialog's dismiss button uses the back label where the accent dialog uses
                // cancel; neither has a listener, so both only close the dialog.
                builder.setNegativeButton(R.string.button_back, null)
                builder.create().show()
            }
        }
    }

    companion object;
}
