/*
 * Loads one message by id from the activity's repository and fills the activity's detail screen
 * from it. On success it stores the message on the activity and swaps the progress and error
 * panels for the content scroll. It then fills the status title, detail paragraphs, metadata, body
 * text, part list and attachment header, and finally marks the message read. A null success value
 * or any failure result instead goes to showStatus with a title and detail pair. load is suspend,
 * so it needs a coroutine.
 */
package app.mms.details

import android.view.View
import app.mms.data.Failed
import app.mms.data.FailureReason
import app.mms2.FailureResult2
import app.mms.data.Idle
import app.mms2.DownloadNotificationState
import app.mms2.MessageRecord
import app.mms.data.NoPermission
import app.mms.data.NoSubscription
import app.mms.data.NotFound
import app.mms2.ProviderBinary
import app.mms2.SyncSuccess
import com.lannerix.jennamessages.R
import display.sanitizeDisplayText as truncateText
import app.executors.MessagingUtils.boundDisplayText as truncateWithEllipsis
import com.lannerix.jennamessages.mms.incoming.Background
import com.lannerix.jennamessages.mms.incoming.Expiration
import com.lannerix.jennamessages.mms.incoming.Foreground
import com.lannerix.jennamessages.mms.incoming.IncomingMmsUiStateResult
import com.lannerix.jennamessages.mms.incoming.Pinned
import com.lannerix.jennamessages.mms.incoming.Shared
import com.lannerix.jennamessages.mms.incoming.Timed
import com.lannerix.jennamessages.mms.ui.UnresolvedMmsActivity
import java.time.Instant
import java.time.ZoneId

internal class MessageDetailsLoader(
	private val activity: UnresolvedMmsActivity,
	private val messageId: Long
) {
	internal suspend fun load() {
		when (val result = activity.repository.queryMessage(messageId)) {
			is SyncSuccess<*> -> {
				// A success carrying null is treated as an invalid message, and the early return
				// leaves the activity's message field unset.
				val message = (result.value as MessageRecord?) ?: run {
					activity.showStatus(R.string.unresolved_mms_invalid_title, R.string.unresolved_mms_invalid_detail)
					return
				}

				// A result that is not Success makes retrieval fall back to Idle below, and
				// InvalidResult or Failure give the unreadable state line.
				val uiState = activity.uiStateRepository.loadStatus(messageId)
				activity.message = message
				activity.maximumCodePoints = 4096

				activity.binding.progressBar.visibility = View.GONE
				activity.binding.errorPanel.visibility = View.GONE
				activity.binding.contentScroll.visibility = View.VISIBLE

				// Title and explanation resources for the current retrieval state.
				val threadInfo = (uiState as? IncomingMmsUiStateResult.Success)?.retrieval ?: Idle
				// Waiting is chosen only for a positive timestamp with Idle retrieval. For
				// example, timestamp 0 with Idle gives the failed title, and the generic failed
				// detail because the cast to Failed yields null.
				val direction = if (message.timestampMillis > 0L && threadInfo == Idle) {
					R.string.unresolved_mms_waiting_title to R.string.unresolved_mms_waiting_detail
				} else {
					R.string.unresolved_mms_failed_title to when ((threadInfo as? Failed)?.reason) {
						null -> R.string.unresolved_mms_failed_detail
						FailureReason.Archived -> R.string.unresolved_mms_failed_expired
						FailureReason.Direct, FailureReason.Group -> R.string.unresolved_mms_failed_transfer
						FailureReason.Broadcast -> R.string.unresolved_mms_failed_malformed
					}
				}
				// Only the title is set here; the paired detail resource becomes the first
				// paragraph of the lines below.
				activity.binding.statusText.setText(direction.first)

				val lines = buildList {
					add(activity.getString(direction.second))
					// A null stateText leaves the detail paragraph alone in the list.
					val stateText = when (uiState) {
						is IncomingMmsUiStateResult.InvalidResult -> activity.getString(R.string.unresolved_mms_state_unreadable)
						IncomingMmsUiStateResult.Failure -> activity.getString(R.string.unresolved_mms_state_unreadable)
						else -> {
							// The cast relies on uiState being Success once InvalidResult and
							// Failure are handled above.
							val resId = when ((uiState as IncomingMmsUiStateResult.Success).holder) {
								Foreground -> R.string.unresolved_mms_state_downloading
								Background -> R.string.unresolved_mms_state_queued
								is Timed -> R.string.unresolved_mms_state_retry_scheduled
								Pinned -> R.string.unresolved_mms_state_manual_retry
								Shared -> R.string.unresolved_mms_state_downloaded
								is Expiration -> R.string.unresolved_mms_state_expired
								// Without a holder the message status decides.
								null -> when (message.status) {
									// Only pending-download and sending statuses produce a state
									// line here; the other statuses and a null status add nothing.
									DownloadNotificationState.NOTIFICATION_PENDING_DOWNLOAD -> R.string.unresolved_mms_state_downloading
									DownloadNotificationState.DRAFT,
									DownloadNotificationState.RECEIVED,
									DownloadNotificationState.SENT,
									DownloadNotificationState.SEND_FAILED,
									null -> null
									DownloadNotificationState.SENDING -> R.string.unresolved_mms_state_sending
								}
							}
							resId?.let { activity.getString(it) }
						}
					}
					if (stateText != null) add(stateText)
				}
				// A blank line separates the paragraphs, so detail plus state text shows as two
				// paragraphs.
				activity.binding.detailsText.text = lines.joinToString(separator = "\n\n")

				val metaLines = buildList {
					// A null or blank sender shows the unknown-conversation string; other senders
					// are passed through truncateText first.
					val sender = message.sender
						?.takeIf(String::isNotBlank)
						?.let { truncateText(it).text }
						?: activity.getString(R.string.conversation_title_unknown)
					add(activity.getString(R.string.unresolved_mms_meta_sender, sender))

					// The timestamp is shown in the device's zone, so a timestamp of 0 displays
					// the epoch instant in local time.
					val date = Instant.ofEpochMilli(message.timestampMillis)
						.atZone(ZoneId.systemDefault())
					add(activity.getString(R.string.unresolved_mms_meta_date, UnresolvedMmsActivity.dateFormatter.format(date)))

					// The subscription line appears only when subId is not null.
					message.subId?.also {
						add(activity.getString(R.string.unresolved_mms_meta_subscription, it.toString()))
					}
				}
				activity.binding.metaText.text = metaLines.joinToString(separator = "\n")

				// Empty text skips truncation, and text still blank after bounding to 512 becomes
				// null before being handed to setTextOrHide.
				val inputs = message.text
					?.takeIf(String::isNotEmpty)
					?.let { truncateWithEllipsis(512, it).text }
					?.takeIf(String::isNotBlank)
				activity.setTextOrHide(activity.binding.senderText, activity.binding.subjectText, inputs)

				activity.showMessageText(message.parts)

				val partLines = if (message.parts.isEmpty()) {
					activity.getString(R.string.unresolved_mms_no_parts)
				} else {
					// Numbering follows position after sorting by sequence, not the sequence
					// value. For example, parts with sequences 5 and 2 number the sequence-2 part
					// as 1.
					message.parts.sortedWith(compareBy { it.sequence }).mapIndexed { index, part ->
						val name = (part.name?.takeIf(String::isNotBlank)
							?: part.filename?.takeIf(String::isNotBlank))
							?.let { truncateText(it).text }
						val type = truncateText(part.contentType).text
						when {
							name == null -> activity.getString(R.string.unresolved_mms_part_unnamed, index + 1, type)
							else -> activity.getString(R.string.unresolved_mms_part_named, name, type)
						}
					}.joinToString(separator = "\n")
				}
				activity.binding.recipientsText.text = partLines

				// The header shows only if at least one part's data is ProviderBinary.
				val hasAttachments = message.parts.any { it.data is ProviderBinary }
				activity.binding.attachmentsHeader.visibility = if (hasAttachments) View.VISIBLE else View.GONE
				// The retry button is hidden on every successful load.
				activity.binding.retryButton.visibility = View.GONE

				// This runs only after every view is filled, never on the null-message or failure
				// paths.
				activity.markMessageRead(message)
			}
			is FailureResult2 -> when (result.reason) {
				NoPermission -> activity.showStatus(R.string.unresolved_mms_permission_title, R.string.unresolved_mms_permission_detail)
				NoSubscription -> activity.showStatus(R.string.unresolved_mms_no_subscription_title, R.string.unresolved_mms_no_subscription_detail)
				is NotFound -> activity.showStatus(R.string.unresolved_mms_invalid_title, R.string.unresolved_mms_invalid_detail)
				else -> activity.showStatus(R.string.unresolved_mms_invalid_title, R.string.unresolved_mms_load_failed_detail)
			}
		}
	}
}
