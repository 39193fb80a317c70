/*
 * Inflates the timeline's message row layout and keeps direct references to its views, so callers
 * don't need to look each one up again. The companion's inflate function builds the row and looks
 * up each child view once by id. It then passes them to the constructor in parameter order. The
 * root view is private and reachable only through getRoot.
 */
package app.messagerow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.lannerix.jennamessages.R

/** The views of one timeline message row (res/layout/message_row.xml). */
class MessageRowBinding(
    private val root: LinearLayout,
    val messageBubble: LinearLayout,
    val senderText: TextView,
    val subjectText: TextView,
    val bodyText: TextView,
    val attachmentsText: TextView,
    val audioPanel: View,
    val playPauseButton: ImageButton,
    val seekBar: SeekBar,
    val durationText: TextView,
    val timestampText: TextView,
    val statusText: TextView,
    val receiptText: TextView,
    val providerIssuesText: TextView,
    val retryButton: Button,
    val imageView: ImageView,
) {
    /**
     * The row's outermost view, where the whole row is attached or measured; the root field itself
     * stays private.
     */
    fun getRoot(): LinearLayout = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MessageRowBinding {
            // The cast throws ClassCastException unless the view returned by inflate is a
            // LinearLayout.
            val root = inflater.inflate(R.layout.message_row, parent, attachToParent) as LinearLayout
            // The arguments are positional, so their order here must match the constructor's
            // parameter order; a view swapped with another of the same type would still compile.
            return MessageRowBinding(
                root,
                root.findViewById(R.id.message_bubble),
                root.findViewById(R.id.sender_text),
                root.findViewById(R.id.subject_text),
                root.findViewById(R.id.body_text),
                root.findViewById(R.id.attachments_text),
                root.findViewById(R.id.audio_panel),
                root.findViewById(R.id.play_pause_button),
                root.findViewById(R.id.seek_bar),
                root.findViewById(R.id.duration_text),
                root.findViewById(R.id.timestamp_text),
                root.findViewById(R.id.status_text),
                root.findViewById(R.id.receipt_text),
                root.findViewById(R.id.provider_issues_text),
                root.findViewById(R.id.retry_button),
                root.findViewById(R.id.message_image),
            )
        }
    }
}
