/*
 * Shows the notifications screen as a bare frame: it inflates the shared MessagingHelper layout,
 * installs its toolbar as the action bar and sets the title text, adding nothing to the content
 * container here.
 */
package com.lannerix.jennamessages.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.lannerix.jennamessages.R
import com.google.android.material.appbar.MaterialToolbar
import app.messaging.MessagingHelper
import app.ui.AccentActivity
import util.setUpContentContainer
import util.setUpRootView

class NotificationsActivity : AccentActivity() {
    lateinit var binding: MessagingHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagingHelper.inflateBinding(layoutInflater)

        setContentView(binding.primary as LinearLayout)

        (binding.primary as LinearLayout).setUpRootView()
        (binding.secondary as FrameLayout).setUpContentContainer()

        setSupportActionBar(binding.tertiary as MaterialToolbar)

        // The default title is hidden because the text is set on the quaternary TextView just
        // below.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        (binding.quaternary as TextView).setText(R.string.notifications_title)

        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow closes this screen with finish(); other items go to the base class.
            android.R.id.home -> {
                finish()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
