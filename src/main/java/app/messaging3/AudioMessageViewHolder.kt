/*
 * Renders one timeline message into a row binding. bind fills the text fields, timestamp, status,
 * MMS receipts, provider issues and retry button, then passes the first audio part to bindAudio
 * and the first image part to bindImage. Audio state lives in audioPlayback, which the play and
 * seek listeners also read and write. bindAudio links the row to the player only when its part is
 * the one loaded. updateAudioPlayer is the one place that redraws the play button, seek bar and
 * duration label.
 */
package app.messaging3

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.format.SubscriptionReader
import coil.load
import app.messagerow.MessageRowBinding
import app.messagerow.PartList
import com.lannerix.jennamessages.R
import widget.scrollbar.ScrollbarHolder

class AudioMessageViewHolder(
    val binding: MessageRowBinding,
    val timestampFormatter: SubscriptionReader,
    // Typed by what the holder does with it (ClickHandler invokes it): the activity's
    // MultiFunctionReference waits on ConversationActivity and the WAP push codec.
    onRetrySmsMessage: (Any?) -> Any?,
    audioPlayback: PartList,
) : ScrollbarHolder(binding.getRoot()) {

    val onRetrySmsMessage: (Any?) -> Any?

    val audioPlayback: PartList

    /**
     * Holds the partId of the audio part from the last bindAudio call, or null when that message
     * had no audio part.
     */
    var lastPlayedThreadId: Long? = null

    companion object {
        /**
         * 8 is View.GONE and 0 is View.VISIBLE. A null, empty or whitespace-only text hides the
         * view, and the text is still set first.
         */
        fun setTextOrHide(view: TextView, text: String?) {
            view.setText(text)
            view.setVisibility(if (text == null || text.isBlank()) 8 else 0)
        }

        /**
         * Keeps, in their original order, the attachments whose mime type starts with neither
         * "image/" nor "audio/", ignoring case. Empty input gives an empty list. Media parts are
         * left out because they get their own panels.
         */
        fun filterOutMedia(attachments: List<TimelineAttachment>): ArrayList<TimelineAttachment> {
            val textAttachments = ArrayList<TimelineAttachment>()
            for (attachment in attachments) {
                if (!attachment.mimeType.startsWith("image/", true) &&
                    !attachment.mimeType.startsWith("audio/", true)
                ) {
                    textAttachments.add(attachment)
                }
            }
            return textAttachments
        }
    }

    init {
        this.onRetrySmsMessage = onRetrySmsMessage
        this.audioPlayback = audioPlayback
    }

    /**
     * Positions and duration are in milliseconds, as the division by 1000 below shows.
     */
    fun updateAudioPlayer(currentPos: Int, duration: Int, isPlaying: Boolean) {
        val b = binding
        b.playPauseButton.setImageResource(
            if (isPlaying) R.drawable.ic_baseline_pause_24 else R.drawable.ic_baseline_play_arrow_24
        )
        b.playPauseButton.setContentDescription(
            b.getRoot().getContext().getString(
                if (isPlaying) R.string.pause else R.string.play
            )
        )
        
        // A zero or negative duration, such as before the media is prepared, pins the bar at the
        // start with max 1 and progress 0. It never gets a max of 0.
        if (duration > 0) {
            b.seekBar.max = duration
            b.seekBar.progress = currentPos
        } else {
            b.seekBar.max = 1
            b.seekBar.progress = 0
        }
        
        // For example, 125000 ms gives 125 s, so m = 2 and sec = 5, which shows as "2:05". With no
        // duration the label shows "--:--".
        b.durationText.text = if (duration > 0) {
            val s = duration / 1000
            val m = s / 60
            val sec = s % 60
            String.format("%d:%02d", m, sec)
        } else {
            "--:--"
        }
    }

    /**
     * Outgoing rows sit at the end, others at the start. The sender shows on incoming rows, the
     * time only where a group ends, the status and MMS receipts on outgoing rows, and retry only
     * for an SMS that can be resent.
     */
    fun bind(message: UnifiedTimelineMessage, groupPosition: GroupPosition) {
        val b = binding
        val context = b.getRoot().getContext()
        b.getRoot().setGravity(if (message.direction == MessageDirection.OUTGOING) Gravity.END else Gravity.START)
        // takeIf yields null for outgoing rows, so the sender view is hidden there.
        setTextOrHide(b.senderText, message.sender.takeIf { message.direction == MessageDirection.INCOMING })
        setTextOrHide(b.subjectText, message.subject)
        setTextOrHide(b.bodyText, message.text)
        // A null displayName falls back to the mime type. With no non-media attachments the joined
        // string is empty, so the view hides.
        setTextOrHide(b.attachmentsText, filterOutMedia(message.attachments).joinToString("\n") { it.displayName ?: it.mimeType })
        // Only the first audio part and the first image part are shown. Any later ones are
        // ignored.
        bindAudio(context, message.attachments.firstOrNull { it.mimeType.startsWith("audio/", true) })
        bindImage(context, message.attachments.firstOrNull { it.mimeType.startsWith("image/", true) })
        val timestamp = message.timestampMillis
        // The time appears only for SINGLE or LAST positions and only when a timestamp exists.
        val groupEnds = groupPosition == GroupPosition.SINGLE || groupPosition == GroupPosition.LAST
        setTextOrHide(b.timestampText, if (timestamp != null && groupEnds) timestampFormatter.formatTime(timestamp) else null)
        // RECEIVED and a null status both map to no text, which hides statusText.
        val statusRes = when (message.status) {
            MessageStatus.SENDING -> R.string.message_status_sending
            MessageStatus.SENT -> R.string.message_status_sent
            MessageStatus.DELIVERED -> R.string.message_status_delivered
            MessageStatus.DELIVERY_FAILED -> R.string.message_status_delivery_failed
            MessageStatus.FAILED -> R.string.message_status_failed
            MessageStatus.RECEIVED, null -> null
        }
        setTextOrHide(b.statusText, statusRes?.let { context.getString(it) })
        val receipt = message.mmsReceiptState?.let { mmsReceiptPresentation(it) }
        // receiptText returns an empty string when neither delivery nor read is known, and that
        // also hides the view.
        setTextOrHide(b.receiptText, receipt?.let { receiptText(context, it) })
        setTextOrHide(b.providerIssuesText, message.providerIssues.joinToString("\n") { it.text })
        b.retryButton.setVisibility(if (message.smsRetryAvailable) View.VISIBLE else View.GONE)
        // The listener is replaced on every bind, even while the button is hidden, so a recycled
        // row never keeps the previous message's handler.
        b.retryButton.setOnClickListener(ClickHandler(0, this, message))
    }

    /**
     * The row's audio part plays through the shared player; the row shows its state only while it
     * is the part playing.
     */
    private fun bindAudio(context: Context, audio: TimelineAttachment?) {
        val b = binding
        // This is set before the null check, so binding a message without audio clears it.
        lastPlayedThreadId = audio?.partId
        b.audioPanel.setVisibility(if (audio == null) View.GONE else View.VISIBLE)
        if (audio == null) return
        val partId = audio.partId
        // Both listeners are rebuilt on each bind so a recycled row acts on its current part id.
        b.playPauseButton.setOnClickListener(AudioPlayClickListener(this, context, partId, Uri.parse("content://mms/part/$partId")))
        b.seekBar.setOnSeekBarChangeListener(PlaybackSeekListener(this, partId))
        val player = audioPlayback.player
        // The row shows live state only when the loaded part is this one and a player exists.
        // MediaPlayer reports a duration of -1 when it is unknown, so the duration is clamped to
        // 0. Any other case resets the row to the play icon, an empty bar and "--:--".
        if (audioPlayback.playingId == partId && player != null) {
            // This points the playback state's listener at this holder for this part, since the
            // row now showing the part may differ from the one that started it.
            audioPlayback.listener = ThreadFlagListener(this, partId)
            updateAudioPlayer(player.currentPosition, player.duration.coerceAtLeast(0), player.isPlaying)
        } else {
            updateAudioPlayer(0, 0, false)
        }
    }

    /** The row's image part shows in the row; a tap opens it in the image viewer (ClickHandler's viewer kind). */
    private fun bindImage(context: Context, image: TimelineAttachment?) {
        val b = binding
        b.imageView.setVisibility(if (image == null) View.GONE else View.VISIBLE)
        if (image == null) return
        // This uses the same content URI shape as the audio part.
        val uri = Uri.parse("content://mms/part/${image.partId}")
        b.imageView.load(uri)
        b.imageView.setOnClickListener(ClickHandler(1, context, uri))
    }

    /**
     * Builds a delivery phrase and a read phrase, drops whichever is null and joins the rest with
     * " · ". For example, DELIVERED with 2 of 3 reported and no read state gives only the
     * partially-delivered text filled with 2 and 3.
     */
    private fun receiptText(context: Context, receipt: TimelineMmsReceiptPresentation): String {
        val total = receipt.totalRecipients
        val delivery = when (receipt.delivery) {
            DeliveryStatus.FAILED -> context.getString(R.string.receipt_delivery_failed, receipt.deliveryReportedRecipients, total)
            // The full "delivered" text is used only when every recipient has reported. Otherwise
            // the counts are shown.
            DeliveryStatus.DELIVERED -> if (receipt.deliveryReportedRecipients == total) context.getString(R.string.receipt_delivered)
                else context.getString(R.string.receipt_partially_delivered, receipt.deliveryReportedRecipients, total)
            DeliveryStatus.PENDING -> context.getString(R.string.receipt_delivery_pending)
            null -> null
        }
        val read = when (receipt.read) {
            ReadStatus.READ -> if (receipt.readReportedRecipients == total) context.getString(R.string.receipt_read)
                else context.getString(R.string.receipt_partially_read, receipt.readReportedRecipients, total)
            ReadStatus.DELETED_UNREAD -> context.getString(R.string.receipt_deleted_unread)
            null -> null
        }
        return listOfNotNull(delivery, read).joinToString(" · ")
    }
}
