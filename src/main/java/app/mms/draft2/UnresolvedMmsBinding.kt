/*
 * Holds the views of the unresolved-MMS screen so callers can reach them without looking each up
 * again. The inflate method builds the layout once and finds every child by id, passing each to
 * the constructor in turn. Callers read the fields afterwards and show the root themselves.
 */
package app.mms.draft2

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R

/** View binding of R.layout.activity_unresolved_mms. */
class UnresolvedMmsBinding(
    val root: View,
    val toolbar: MaterialToolbar,
    val progressBar: ProgressBar,
    val contentScroll: View,
    val messageContainer: View,
    val messageText: TextView,
    val showMoreButton: Button,
    val truncationNotice: TextView,
    val noticeText: TextView,
    val errorPanel: View,
    val errorTitle: TextView,
    val errorMessage: TextView,
    val statusText: TextView,
    val detailsText: TextView,
    val metaText: TextView,
    /** The subject's container. */
    val senderText: View,
    val subjectText: TextView,
    /** The list of the message's parts. */
    val recipientsText: TextView,
    val attachmentsHeader: View,
    val retryButton: Button,
) {
    companion object {
        /**
         * Builds a new view tree on each call, so each binding owns its own views.
         */
        fun inflate(inflater: LayoutInflater): UnresolvedMmsBinding {
            // With no parent, the root's layout attributes are not resolved against any container,
            // and the root is left detached; the caller must attach it.
            val root = inflater.inflate(R.layout.activity_unresolved_mms, null, false)
            // Arguments are positional, so each findViewById must keep its constructor parameter's
            // slot. That slot's type is the view class the lookup returns. A missing id gives
            // null, which the non-null parameters reject here.
            return UnresolvedMmsBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.progress_bar),
                root.findViewById(R.id.content_scroll),
                root.findViewById(R.id.message_container),
                root.findViewById(R.id.message_text),
                root.findViewById(R.id.show_more_button),
                root.findViewById(R.id.truncation_notice),
                root.findViewById(R.id.notice_text),
                root.findViewById(R.id.error_panel),
                root.findViewById(R.id.error_title),
                root.findViewById(R.id.error_message),
                root.findViewById(R.id.status_text),
                root.findViewById(R.id.details_text),
                root.findViewById(R.id.meta_text),
                root.findViewById(R.id.subject_container),
                root.findViewById(R.id.subject_text),
                root.findViewById(R.id.parts_text),
                root.findViewById(R.id.attachments_header),
                root.findViewById(R.id.retry_button),
            )
        }
    }
}
