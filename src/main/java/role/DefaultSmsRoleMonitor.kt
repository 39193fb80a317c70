package role

import android.app.role.RoleManager
import android.content.Context

/** Whether this app holds the default SMS role, as OutgoingMmsRecoveryWorker checks it. */
sealed interface DefaultSmsRoleStatus

object DefaultSmsRoleHeld : DefaultSmsRoleStatus

/** The role is not held, or the platform does not offer it. */
object DefaultSmsRoleNotHeld : DefaultSmsRoleStatus

/**
 * Reads the default SMS role afresh on every call, so a role lost in the middle of a recovery pass
 * is seen at the next check.
 */
class DefaultSmsRoleMonitor(context: Context) {
    private val roleManager = context.applicationContext.getSystemService(RoleManager::class.java)

    fun currentStatus(): DefaultSmsRoleStatus =
        if (roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_SMS) &&
            roleManager.isRoleHeld(RoleManager.ROLE_SMS)
        ) {
            DefaultSmsRoleHeld
        } else {
            DefaultSmsRoleNotHeld
        }
}
