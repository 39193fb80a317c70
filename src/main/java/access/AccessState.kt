package access

import android.Manifest

/**
 * Messaging access: active only while this app holds the SMS role and every permission in
 * [MessagingAccess.REQUIRED_PERMISSIONS] is granted; otherwise the first failing check.
 */
sealed interface AccessState

object RoleUnavailable : AccessState

object RoleNotHeld : AccessState

data class MissingPermissions(val permissions: List<String>) : AccessState

object Active : AccessState

object MessagingAccess {
    /**
     * The six permissions of the SMS group, which the SMS role grants; the receivers, the service,
     * the stores and the conversation screen (as DefaultSmsStatus) check them all.
     */
    val REQUIRED_PERMISSIONS = listOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        // The sixth permission of the SMS group (hidden in android.Manifest).
        "android.permission.READ_CELL_BROADCASTS",
    )
}
