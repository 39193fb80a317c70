package app.messaging3

import android.widget.TextView
import app.format.SubscriptionReader
import app.invalidation.MultiFunctionReference
import app.messagerow.MessageRowBinding
import app.messagerow.PartList
import com.lannerix.jennamessages.R
import widget.scrollbar.ScrollbarHolder

class AudioMessageViewHolder(
    val binding: MessageRowBinding,
    val timestampFormatter: SubscriptionReader,
    onRetrySmsMessage: MultiFunctionReference,
    audioPlayback: PartList,
) : ScrollbarHolder(binding.getRoot()) {

    val onRetrySmsMessage: MultiFunctionReference

    val audioPlayback: PartList

    var lastPlayedThreadId: Long? = null

    companion object {
        fun setTextOrHide(view: TextView, text: String?) {
            view.setText(text)
            // 8 and 0 are View.GONE and View.VISIBLE; null or blank text hides the view.
            view.setVisibility(if (text == null || text.isBlank()) 8 else 0)
        }

        /**
         * Keeps only attachments whose MIME type starts with neither "image/" nor "audio/",
         * ignoring case.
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
        
        // With no known duration, max 1 and progress 0 keep the bar empty without a zero max.
        if (duration > 0) {
            b.seekBar.max = duration
            b.seekBar.progress = currentPos
        } else {
            b.seekBar.max = 1
            b.seekBar.progress = 0
        }
        
        b.durationText.text = if (duration > 0) {
            // Milliseconds to m:ss, truncated: 125000 ms gives "2:05", and minutes never roll into
            // hours.
            val s = duration / 1000
            val m = s / 60
            val sec = s % 60
            String.format("%d:%02d", m, sec)
        } else {
            "--:--"
        }
    }
}
