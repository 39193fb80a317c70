/*
 * Inflates the conversation layout once and looks up each of its views by id as the binding is
 * built, so callers read plain fields instead of searching the view tree again. Every field is set
 * during construction, in declaration order, from the single root the constructor receives. The
 * alias fields copy the reference from their partner and add no extra lookup.
 */
package com.lannerix.jennamessages.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R

/**
 * View binding of the conversation screen (layout `conversation`). The screen's parts name some
 * views twice (composerInput/messageInput, loadingProgress/loadingView, errorState/errorView,
 * emptyText/emptyView, statusBanner/banner, toolbarTitle/titleText, root/container): each pair is
 * one view.
 */
class ConversationBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    /**
     * The root layout itself is exposed here, so this field and getRoot() return the same
     * LinearLayout.
     */
    val container: LinearLayout = rootView
    /**
     * Each lookup searches the tree under rootView, which the constructor sets before any field
     * initializer runs, so every find call already has the inflated layout to search.
     */
    val toolbar: MaterialToolbar = find(R.id.toolbar)
    val toolbarTitle: TextView = find(R.id.toolbar_title)
    val titleText: TextView = toolbarTitle
    val statusBanner: LinearLayout = find(R.id.status_banner)
    val banner: LinearLayout = statusBanner
    val statusText: TextView = find(R.id.status_text)
    val messageList: RecyclerView = find(R.id.message_list)
    val loadingProgress: ProgressBar = find(R.id.loading_progress)
    val loadingView: ProgressBar = loadingProgress
    val emptyText: TextView = find(R.id.empty_text)
    val emptyView: TextView = emptyText
    val errorState: TextView = find(R.id.error_state)
    val errorView: TextView = errorState
    val collapsibleBar: LinearLayout = find(R.id.collapsible_bar)
    val recordingPanel: LinearLayout = find(R.id.recording_panel)
    val recordingTime: TextView = find(R.id.recording_time)
    val captureDiscardButton: Button = find(R.id.capture_discard_button)
    val captureSendButton: Button = find(R.id.capture_send_button)
    val audioDraftPanel: LinearLayout = find(R.id.audio_draft_panel)
    val audioDraftLabel: TextView = find(R.id.audio_draft_label)
    val removeAttachmentButton: Button = find(R.id.remove_attachment_button)
    val attachmentStatusBar: LinearLayout = find(R.id.attachment_status_bar)
    val attachmentStatusText: TextView = find(R.id.attachment_status_text)
    val restoreDraftButton: Button = find(R.id.restore_draft_button)
    val attachButton: Button = find(R.id.attach_button)
    val imagePreviewFrame: FrameLayout = find(R.id.image_preview_frame)
    val composerContainer: LinearLayout = find(R.id.composer_container)
    val composerNotice: TextView = find(R.id.composer_notice)
    val composerRow: LinearLayout = find(R.id.composer_row)
    val collapseButton: ImageButton = find(R.id.collapse_button)
    val optionsButton: ImageButton = find(R.id.options_button)
    val addAttachmentFrame: FrameLayout = find(R.id.add_attachment_frame)
    val attachmentButton: ImageButton = find(R.id.attachment_button)
    val composerBar: LinearLayout = find(R.id.composer_bar)
    val composerInput: EditText = find(R.id.composer_input)
    val messageInput: EditText = composerInput
    val voiceMemoButton: ImageButton = find(R.id.voice_memo_button)
    val sendButton: ImageButton = find(R.id.send_button)

    /**
     * Returns the same layout that inflate() produced; the caller must attach it to the window,
     * for example through setContentView.
     */
    override fun getRoot(): LinearLayout = rootView

    /**
     * The view type is inferred from the declared type of the field being set, so a view whose
     * class does not match that field fails with a ClassCastException while the binding is built.
     */
    private fun <T : View> find(id: Int): T = rootView.findViewById(id)

    companion object {
        // Marked static so Java callers can invoke ConversationBinding.inflate(inflater) without
        // going through the Companion object.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ConversationBinding =
            ConversationBinding(inflater.inflate(R.layout.activity_conversation, null, false) as LinearLayout)
    }
}
