package app.draft

/** What DraftValidator decides for a draft: SendAsSms, SendAsMms or RejectedList. */
internal sealed interface ValidationOutcome

/** One reason a draft cannot be sent. */
interface DraftValidationFailure

/** A failure that names the draft part (recipient, attachment, size) breaking a rule. */
interface LimitViolation : DraftValidationFailure

/** The header role a recipient was given in the draft. */
enum class RecipientRole { TO, CC, BCC, SELF }

/** Why a draft must go by MMS. */
enum class CarrierRequirement {
    MULTIPLE_RECIPIENTS,
    SUBJECT,
    ATTACHMENT,
    CARRIER_SMS_PART_THRESHOLD,
    CARRIER_SMS_TEXT_LENGTH_THRESHOLD,
}

data object NoRecipients : DraftValidationFailure

data object EmptyMessage : DraftValidationFailure

/** Several recipients need group MMS, which the carrier policy has off. */
data object GroupMmsDisabled : DraftValidationFailure

/** More attachments than the validator's fixed maximum. */
data class StatusResult(val actual: Int) : LimitViolation

/** The same address given in two roles (TO, CC, BCC). */
data class CallbackOutcome(val address: String, val firstRole: RecipientRole, val role: RecipientRole) : DraftValidationFailure

/** A draft as the sender composed it, before validation and routing. */
internal data class OutgoingMessageDraft(
    val to: List<String>,
    val cc: List<String> = emptyList(),
    val bcc: List<String> = emptyList(),
    val selfAddresses: List<String> = emptyList(),
    val text: String? = null,
    val subject: String? = null,
    val attachments: List<AttachmentSnapshot> = emptyList(),
    val smsSegmentCount: Int,
)

/** One attachment of a draft: its type, name, bytes and, for images, size in pixels. */
internal class AttachmentSnapshot(
    val contentType: String,
    fileName: String,
    data: ByteArray,
    val width: Int? = null,
    val height: Int? = null,
) {
    val displayName: String = fileName
    val bytes: ByteArray = data
}

/** The MMS a validated draft becomes. */
internal object IssueStores {
    data class PathAddresses(val recipients: List<String>, val cc: List<String>, val bcc: List<String>)

    data class IssueStore(
        val addresses: PathAddresses,
        val text: String?,
        val subject: String?,
        val attachments: List<AttachmentSnapshot>,
        val mmsRequirements: Set<CarrierRequirement>,
    )
}
