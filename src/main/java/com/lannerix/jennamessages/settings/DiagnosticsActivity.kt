/*
 * Shows a diagnostics screen behind a password gate. onCreate reads the "unlocked" flag from
 * AccessControl's preferences and either builds the diagnostics view at once or inflates a
 * password form into the shared content container. The form's button and the keyboard's Done
 * action both lead to submitPassword, which passes the typed text to unlock. The diagnostics
 * buttons lead to beginUnlock, which calls loadDiagnostics; the loading and submitting flags block
 * repeat requests.
 */
package com.lannerix.jennamessages.settings

import app.settings.actions.loadDiagnostics
import app.settings.actions.unlock
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.messaging2.MessageHandler
import kotlinx.coroutines.launch
import app.messaging.MessagingHelper
import security.AccessControl
import app.ui.AccentActivity
import util.setUpContentContainer
import util.setUpRootView
import androidx.viewbinding.ViewBindings as ViewFinder

class DiagnosticsActivity : AccentActivity(), View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Set by beginUnlock just before loadDiagnostics is called; while true, later beginUnlock
     * calls return at once.
     */
    var loading: Boolean = false
    /**
     * Same guard for submitPassword: while true, further submissions are ignored.
     */
    var submitting: Boolean = false
    lateinit var binding: MessagingHelper
    /**
     * Assigned only in showDiagnostics, so it must not be read before that has run.
     */
    lateinit var content: MessageHandler
    /**
     * Assigned only when onCreate finds the screen locked, which is also the only path that wires
     * up submitPassword's triggers.
     */
    lateinit var unlockContent: MessageHandler
    lateinit var access: AccessControl

    override fun onClick(view: View) {
        // The clear-logs button has no case of its own, so a tap on it falls to else and runs
        // beginUnlock(copy = false), the same as the initial load.
        when (view.id) {
            R.id.btn_copy -> beginUnlock(copy = true)
            R.id.btn_unlock -> submitPassword()
            else -> beginUnlock(copy = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagingHelper.inflateBinding(layoutInflater)
        access = AccessControl(this)

        setContentView(binding.primary as LinearLayout)

        (binding.primary as LinearLayout).setUpRootView()
        (binding.secondary as FrameLayout).setUpContentContainer()

        // The default title is hidden below and the text is set on the quaternary TextView
        // instead.
        setSupportActionBar(binding.tertiary as MaterialToolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowCustomEnabled(true)

        (binding.quaternary as TextView).setText(R.string.diagnostics_title)

        // False is the default, so a missing preference shows the password form.
        if (access.prefs.getBoolean("unlocked", false)) {
            showDiagnostics()
        } else {
            val container = binding.secondary as FrameLayout
            val unlockRoot = layoutInflater.inflate(R.layout.layout_diagnostics_unlock, container, false)
            container.addView(unlockRoot)

            // A missing view throws NullPointerException naming its resource, so a broken layout
            // fails here at startup.
            val passwordLayout = ViewFinder.findChildViewById<View>(unlockRoot, R.id.til_password) as TextInputLayout?
                ?: throw NullPointerException("Missing required view with ID: " + unlockRoot.resources.getResourceName(R.id.til_password))
            val passwordInput = ViewFinder.findChildViewById<View>(unlockRoot, R.id.et_password) as TextInputEditText?
                ?: throw NullPointerException("Missing required view with ID: " + unlockRoot.resources.getResourceName(R.id.et_password))
            val unlockButton = ViewFinder.findChildViewById<View>(unlockRoot, R.id.btn_unlock) as MaterialButton?
                ?: throw NullPointerException("Missing required view with ID: " + unlockRoot.resources.getResourceName(R.id.btn_unlock))

            // The unlock layout's root must be a LinearLayout
            unlockRoot as LinearLayout

            unlockContent = MessageHandler(
                passwordLayout,
                passwordInput,
                unlockButton,
                6
            )

            (unlockContent.third as MaterialButton).setOnClickListener(this)
            (unlockContent.second as TextInputEditText).setOnEditorActionListener(this)
        }
    }

    /**
     * Only Done submits and is reported as handled; other actions return false so the default
     * handling still runs.
     */
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPassword()

            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun beginUnlock(copy: Boolean) {
        // The flag is re-read on each call, so nothing loads while locked; returning here also
        // keeps content from being read before showDiagnostics assigns it.
        if (!access.prefs.getBoolean("unlocked", false) || loading) {
            return
        }

        loading = true

        (content.first as MaterialButton).isEnabled = false
        (content.third as MaterialButton).isEnabled = false

        loadDiagnostics(copy)
    }

    /**
     * Clearing the container first removes the password form if it is there, so the two layouts
     * never show together.
     */
    fun showDiagnostics() {
        (binding.secondary as FrameLayout).removeAllViews()

        val container = binding.secondary as FrameLayout
        val root = layoutInflater.inflate(R.layout.layout_diagnostics_fragment, container, false)
        container.addView(root)

        val copyButton = ViewFinder.findChildViewById<View>(root, R.id.btn_copy) as MaterialButton?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.btn_copy))
        val contentText = ViewFinder.findChildViewById<View>(root, R.id.txt_content) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.txt_content))
        val clearLogsButton = ViewFinder.findChildViewById<View>(root, R.id.btn_clear_logs) as MaterialButton?
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.btn_clear_logs))

        // The diagnostics layout's root must be a LinearLayout
        root as LinearLayout

        content = MessageHandler(
            copyButton,
            contentText,
            clearLogsButton,
            5
        )

        (content.first as MaterialButton).setOnClickListener(this)
        (content.third as MaterialButton).setOnClickListener(this)

        // Starts the first load without copying; it proceeds only if the flag is set and no load
        // is marked as running.
        beginUnlock(copy = false)
    }

    fun submitPassword() {
        if (submitting) {
            return
        }

        // Marked before anything else, so a Done press and a button tap cannot both submit; the
        // old error on the field is then cleared.
        submitting = true

        (unlockContent.third as MaterialButton).isEnabled = false
        (unlockContent.first as TextInputLayout).error = null

        val password = (unlockContent.second as TextInputEditText).text.toString()

        unlock(password)
    }
}
