/*
 * Shows the settings menu. onCreate inflates the settings layout into the shared content
 * container, wraps its three rows in a MessageHandler, installs the toolbar and title, then makes
 * this activity the click listener for every row. onClick picks the screen to open from the tapped
 * view's ID, starting the diagnostics, appearance or account activity.
 */
package com.lannerix.jennamessages.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.lannerix.jennamessages.R
import com.google.android.material.appbar.MaterialToolbar
import app.messaging2.MessageHandler
import app.messaging.MessagingHelper
import app.ui.AccentActivity
import util.setUpContentContainer
import util.setUpRootView
import androidx.viewbinding.ViewBindings as ViewFinder

class SettingsActivity : AccentActivity(), View.OnClickListener {
    lateinit var binding: MessagingHelper
    lateinit var contentBinding: MessageHandler

    override fun onClick(view: View) {
        // Rows are matched by view ID, not by which MessageHandler field holds them; an ID with no
        // case does nothing.
        when (view.id) {
            R.id.btn_diagnostics -> startActivity(Intent(this, DiagnosticsActivity::class.java))
            R.id.btn_appearance -> startActivity(Intent(this, AppearanceActivity::class.java))
            R.id.btn_accounts -> startActivity(Intent(this, AccountActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagingHelper.inflateBinding(layoutInflater)

        val container = binding.secondary as FrameLayout
        // The layout is added before setContentView, which works because the container already
        // exists in the inflated binding.
        val root = layoutInflater.inflate(R.layout.layout_settings_fragment, container, false)
        container.addView(root)

        // A missing row throws NullPointerException naming its resource ID, so a renamed or
        // removed row fails at startup.
        val accountsRow = ViewFinder.findChildViewById<View>(root, R.id.btn_accounts) as LinearLayout?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.btn_accounts))
        val appearanceRow = ViewFinder.findChildViewById<View>(root, R.id.btn_appearance) as LinearLayout?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.btn_appearance))
        val diagnosticsRow = ViewFinder.findChildViewById<View>(root, R.id.btn_diagnostics) as LinearLayout?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.btn_diagnostics))

        // The settings layout's root must be a NestedScrollView
        root as NestedScrollView

        // first holds the accounts row, second the appearance row and third the diagnostics row;
        // the listener calls below rely on this.
        contentBinding = MessageHandler(
            accountsRow,
            appearanceRow,
            diagnosticsRow,
            7
        )

        setContentView(binding.primary as LinearLayout)

        (binding.primary as LinearLayout).setUpRootView()
        (binding.secondary as FrameLayout).setUpContentContainer()

        setSupportActionBar(binding.tertiary as MaterialToolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        (binding.quaternary as TextView).setText(R.string.settings_title)

        supportActionBar?.setDisplayShowCustomEnabled(true)
        // The rows are wired last; their order among themselves does not matter since onClick
        // dispatches by ID.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (contentBinding.second as LinearLayout).setOnClickListener(this)
        (contentBinding.first as LinearLayout).setOnClickListener(this)
        (contentBinding.third as LinearLayout).setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only the Up arrow is handled here, by finishing; other items go to the base class.
            android.R.id.home -> {
                finish()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
