/*
 * Compares list items for DiffUtil, picking the row type by kind: 0 is RecipientRowModel, 1 is
 * ConversationRowModel, and any other value is SmsSearchRowModel. Contents match by data class
 * equality. Identity matches by stableKey, threadId or messageId respectively.
 */
package app.compose.coroutines

import androidx.recyclerview.widget.DiffUtil
import app.conversation.ConversationRowModel
import app.search.SmsSearchRowModel

internal class RecipientDiffCallback<T : Any>(
    private val kind: Int
) : DiffUtil.ItemCallback<T>() {
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return when (kind) {
            0 -> (oldItem as RecipientRowModel) == (newItem as RecipientRowModel)
            1 -> (oldItem as ConversationRowModel) == (newItem as ConversationRowModel)
            else -> (oldItem as SmsSearchRowModel) == (newItem as SmsSearchRowModel)
        }
    }

    /**
     * An item of a type other than the one kind expects throws ClassCastException.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        return when (kind) {
            0 -> (oldItem as RecipientRowModel).stableKey == (newItem as RecipientRowModel).stableKey
            1 -> (oldItem as ConversationRowModel).threadId == (newItem as ConversationRowModel).threadId
            else -> (oldItem as SmsSearchRowModel).messageId == (newItem as SmsSearchRowModel).messageId
        }
    }
}
