package app.mmsaccess

import access.AccessState
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import android.app.role.RoleManager
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.mms2.DraftError
import app.mms2.DraftInvalidInput
import app.mms2.DraftRejected
import app.mms2.MmsTextDraftRepository
import app.mms2.MmsTransactionId
import app.mms2.MmsTransactionKind
import app.mms2.TextDraftRevision
import app.mms2.TransactionException
import app.mms2.UnexpectedFailure
import kotlin.coroutines.cancellation.CancellationException

/** The provider may not be written: this app lacks messaging access ([state] says which check failed). */
data class DraftMutationBlocked(val state: AccessState) : DraftError

/**
 * Why the repository may not write the MMS provider now, or null when it may: only the default SMS
 * app holding every permission of the SMS group writes the Telephony provider.
 */
fun MmsTextDraftRepository.mutationBlockedIssue(): DraftError? {
    val roleManager = appContext.getSystemService(RoleManager::class.java)
    if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
        return DraftMutationBlocked(RoleUnavailable)
    }
    if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) return DraftMutationBlocked(RoleNotHeld)
    val missing = MessagingAccess.REQUIRED_PERMISSIONS.filter {
        ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED
    }
    return if (missing.isEmpty()) null else DraftMutationBlocked(MissingPermissions(missing))
}

/**
 * Runs [block]; cancellation passes through, a [TransactionException] becomes [DraftRejected] with
 * its reason, and any other exception [DraftRejected] with an [UnexpectedFailure] naming [operation].
 */
suspend fun runCatchingIfCancellable(operation: String, block: suspend () -> Any): Any =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: TransactionException) {
        DraftRejected(e.reason)
    } catch (e: Exception) {
        DraftRejected(UnexpectedFailure(operation, e))
    }

/**
 * A revision a commit may name: a positive message id and an exact draft ("jmd-") transaction id.
 * Returns the issue, or null when the revision is well formed.
 */
fun validateRevisionForCommit(revision: TextDraftRevision): DraftError? {
    if (revision.messageId <= 0L) {
        return DraftInvalidInput("revision.messageId", "Draft revision message ID must be positive")
    }
    val parsed = MmsTransactionId.parse(revision.transactionId)
    if (parsed == null || parsed.kind != MmsTransactionKind.DRAFT) {
        return DraftInvalidInput("revision.transactionId", "Draft revision must carry an exact jmd transaction")
    }
    return null
}
