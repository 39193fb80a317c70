package app.messaging3

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.format.SubscriptionReader
import app.invalidation.MultiFunctionReference
import app.messagerow.MessageRowBinding
import app.messagerow.PartList
import app.wrapper.Wrapper
import java.time.Clock

/**
 * The conversation timeline: date headers, provider notices and messages, diffed by their keys.
 * Message rows share one audio player ([attachmentPlayer]), released by the activity on destroy.
 */
class ThreadAdapter(
    private val onRetrySmsMessage: MultiFunctionReference,
) : ListAdapter<ThreadRow, RecyclerView.ViewHolder>(RowDiff) {

    val attachmentPlayer = PartList()

    private val clock = Clock.systemDefaultZone()

    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is DateSeparator -> TYPE_DATE
        is ProviderNotice -> TYPE_NOTICE
        is MessageItem -> TYPE_MESSAGE
        else -> throw IllegalStateException("Unknown row at $position")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            TYPE_DATE -> DateHeaderHolder(Wrapper(centeredText(parent)), clock)
            TYPE_NOTICE -> object : RecyclerView.ViewHolder(centeredText(parent)) {}
            else -> AudioMessageViewHolder(
                MessageRowBinding.inflate(LayoutInflater.from(context), parent, false),
                SubscriptionReader(context),
                onRetrySmsMessage,
                attachmentPlayer,
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is DateSeparator -> (holder as DateHeaderHolder).bind(row.date)
            is ProviderNotice -> (holder.itemView as TextView).setText(row.kind.messageRes)
            is MessageItem -> (holder as AudioMessageViewHolder).bind(row.message, row.groupPosition)
        }
    }

    private fun centeredText(parent: ViewGroup): TextView =
        TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

    private object RowDiff : DiffUtil.ItemCallback<ThreadRow>() {
        override fun areItemsTheSame(oldItem: ThreadRow, newItem: ThreadRow): Boolean =
            oldItem.key == newItem.key

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: ThreadRow, newItem: ThreadRow): Boolean =
            oldItem == newItem
    }

    private companion object {
        const val TYPE_DATE = 0
        const val TYPE_NOTICE = 1
        const val TYPE_MESSAGE = 2
    }
}
