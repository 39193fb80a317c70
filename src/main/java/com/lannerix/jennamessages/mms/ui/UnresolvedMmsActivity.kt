package com.lannerix.jennamessages.mms.ui

import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.R
import app.mms.draft2.UnresolvedMmsBinding
import app.mms.IncomingMmsRepository
import app.mms.details.MessageDetailsLoader
import details.LaunchInputs
import details.MessageIdInputs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import messaging.MessagingUi
import retry.UnresolvedMmsRetryHandler
import access.Active
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import storage.DatabaseResult
import app.mms2.DownloadNotificationState
import app.mms2.InlineText
import app.mms2.MessageRecord
import app.mms2.MmsPartMetadata
import app.mms2.MmsStore
import storage.invalidArgument
import app.ui.AccentActivity
import app.ui.SystemBarsInsetsListener
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class UnresolvedMmsActivity : AccentActivity() {
    internal lateinit var binding: UnresolvedMmsBinding
    internal lateinit var repository: MmsStore
    internal lateinit var uiStateRepository: IncomingMmsRepository
    private lateinit var retryHandler: UnresolvedMmsRetryHandler
    /**
     * Stays null when the link was absent or invalid, and onResume then loads nothing.
     */
    private var messageId: Long? = null
    private var loadJob: Job? = null
    /**
     * Nothing in this class assigns it; while it is null, the show-more button does not re-render.
     */
    internal var message: MessageRecord? = null
    /**
     * Starts at 4096 and is raised once to 32768 by show more; showMessageText requires a value in
     * 1..32768.
     */
    internal var maximumCodePoints = 4096

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UnresolvedMmsBinding.inflate(layoutInflater).also { binding ->
            setContentView(binding.root)
        }
        // Pad the root for the system bars on top of its own padding
        val root = binding.root
        ViewCompat.setOnApplyWindowInsetsListener(
            root,
            SystemBarsInsetsListener(null, root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom),
        )
        root.doOnAttach { ViewCompat.requestApplyInsets(it) }
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        binding.showMoreButton.setOnClickListener {
            // Expand the preview to the full detail display limit
            maximumCodePoints = 32768
            message?.let { showMessageText(it.parts) }
        }
        repository = MmsStore(this)
        uiStateRepository = IncomingMmsRepository(this)
        retryHandler = UnresolvedMmsRetryHandler(this, 1)
        // Expected form: jennamessages://unresolved-mms/<positive message id>
        val data = intent.data
        val launch = if (data != null && data.scheme == "jennamessages" && data.authority == "unresolved-mms") {
            val pathSegments = data.pathSegments
            if (pathSegments.size == 1) {
                val segment = pathSegments.firstOrNull()
                if (segment != null) {
                    val id = segment.toLongOrNull()
                    if (id != null && id > 0L) {
                        LaunchInputs.Valid(MessageIdInputs(id))
                    } else {
                        LaunchInputs.Invalid
                    }
                } else {
                    LaunchInputs.Missing
                }
            } else {
                LaunchInputs.Missing
            }
        } else {
            LaunchInputs.Missing
        }
        // Invalid and Missing both show the same invalid-link status and leave messageId null.
        messageId = when (launch) {
            is LaunchInputs.Valid -> launch.inputs.messageId
            LaunchInputs.Invalid -> {
                showStatus(R.string.unresolved_mms_invalid_title, R.string.unresolved_mms_invalid_detail)
                null
            }
            LaunchInputs.Missing -> {
                showStatus(R.string.unresolved_mms_invalid_title, R.string.unresolved_mms_invalid_detail)
                null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val messageId = this.messageId ?: return
        // onResume runs on every return to the foreground, so any earlier load is dropped before a
        // new one starts.
        loadJob?.cancel()
        val context = applicationContext
        val roleManager = context.getSystemService(RoleManager::class.java)!!
        // The first failing check decides the state: role availability, then holding the role,
        // then permissions. For example, if the role is held but one required permission is
        // denied, the state is MissingPermissions listing that permission.
        val state = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            val missingPermissions = MessagingAccess.REQUIRED_PERMISSIONS.filter { permission ->
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
            }
            if (missingPermissions.isNotEmpty()) {
                MissingPermissions(missingPermissions)
            } else {
                Active
            }
        }
        when (state) {
            Active -> {
                loadJob?.cancel()
                // Shows only the spinner until the loader replaces it with content or an error.
                binding.progressBar.visibility = View.VISIBLE
                binding.contentScroll.visibility = View.GONE
                binding.errorPanel.visibility = View.GONE
                // The coroutine is tied to the lifecycle, and onStop also cancels it before the
                // activity is destroyed.
                loadJob = lifecycleScope.launch {
                    MessageDetailsLoader(this@UnresolvedMmsActivity, messageId).load()
                }
            }
            RoleNotHeld -> showStatus(
                R.string.unresolved_mms_default_required_title,
                R.string.unresolved_mms_default_required_detail,
            )
            RoleUnavailable -> showStatus(
                R.string.unresolved_mms_role_unavailable_title,
                R.string.unresolved_mms_role_unavailable_detail,
            )
            is MissingPermissions -> {
                showStatus(R.string.unresolved_mms_permission_title, R.string.unresolved_mms_permission_detail)
            }
        }
    }

    override fun onStop() {
        loadJob?.cancel()
        super.onStop()
    }

    internal suspend fun markMessageRead(message: MessageRecord) {
        // Because && binds tighter than ||, this returns when the message is already read, or when
        // its status is neither pending download nor received.
        if (message.read || message.status != DownloadNotificationState.NOTIFICATION_PENDING_DOWNLOAD && message.status != DownloadNotificationState.RECEIVED) return
        val messageId = message.messageId
        // A non-positive id yields a failure result without touching the store, so it reaches the
        // same notice as a database failure.
        val result = if (messageId <= 0L) {
            invalidArgument("messageId", "Message ID must be positive")
        } else {
            repository.runLogged("mark MMS message read") { repository.markRead(messageId) }
        }
        // A failure only shows a notice and leaves the displayed message unchanged.
        if (result is DatabaseResult.Failure) {
            binding.noticeText.setText(R.string.unresolved_mms_read_state_failed)
            binding.noticeText.visibility = View.VISIBLE
        }
    }

    internal fun showMessageText(parts: List<MmsPartMetadata>) {
        // Keeps non-empty inline text from text/plain parts, matched case-insensitively; image
        // parts and other types are skipped.
        val textParts = parts.mapNotNull { part ->
            part.takeIf { it.contentType.equals("text/plain", ignoreCase = true) }
                ?.let { it.data as? InlineText }
                ?.text
                ?.takeIf { it.isNotEmpty() }
        }
        // Checks every part for a truncated source, not only the text/plain parts kept above.
        val sourcePossiblyTruncated = parts.any {
            (it.data as? InlineText)?.sourceTruncated == true
        }
        if (textParts.isEmpty()) {
            setTextOrHide(binding.messageContainer, binding.messageText, null)
            binding.showMoreButton.visibility = View.GONE
            binding.truncationNotice.visibility = View.GONE
            return
        }
        // Throws IllegalArgumentException if the limit was set outside the range the button can
        // reach.
        require(maximumCodePoints in 1..32768) { "maximumCodePoints is outside the detail display limit" }
        val preview = MessagingUi.previewText(
            texts = textParts,
            maximumCharacters = maximumCodePoints,
            allowSharedLimitExpansion = false,
            possiblyTruncated = sourcePossiblyTruncated,
        )
        setTextOrHide(binding.messageContainer, binding.messageText, preview.text.ifBlank { null })
        // For example, a preview cut at 4096 shows the button. If it is still cut after expanding
        // to 32768, the button hides and the truncation notice appears.
        val moreAvailable = preview.truncated &&
            maximumCodePoints < 32768
        binding.showMoreButton.visibility = if (moreAvailable) View.VISIBLE else View.GONE
        binding.truncationNotice.visibility = if (preview.truncated && !moreAvailable) View.VISIBLE else View.GONE
    }

    internal fun setTextOrHide(container: View, textView: TextView, text: String?) {
        textView.text = text
        // Blank text hides both the container and the view, although the text is still assigned.
        val visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        container.visibility = visibility
        textView.visibility = visibility
    }

    /**
     * Leaves noticeText as it is, so a read-state notice can stay visible beside the panel.
     */
    internal fun showStatus(titleResId: Int, messageResId: Int) {
        binding.progressBar.visibility = View.GONE
        binding.contentScroll.visibility = View.GONE
        binding.errorTitle.setText(titleResId)
        binding.errorMessage.setText(messageResId)
        binding.errorPanel.visibility = View.VISIBLE
    }

    internal companion object {
        /**
         * Uses a medium date style and a short time style; being a companion value, it is built
         * once for all instances.
         */
        internal val dateFormatter = DateTimeFormatter.ofLocalizedDateTime(
            FormatStyle.MEDIUM,
            FormatStyle.SHORT,
        )
    }
}
