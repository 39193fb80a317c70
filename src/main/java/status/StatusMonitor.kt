package status

import android.content.Context
import android.os.UserManager

/** Whether the device user is unlocked, so the MMS store (credential-encrypted storage) can be read. */
class StatusMonitor(context: Context) {
    private val userManager = context.getSystemService(UserManager::class.java)

    fun status(): DeviceStatus = if (userManager?.isUserUnlocked != false) ExpectedStatus else LockedStatus
}

/** The state StatusMonitor reports. */
sealed interface DeviceStatus

/** The user is unlocked: the state the MMS readers expect. */
object ExpectedStatus : DeviceStatus

/** The user has not unlocked the device since it started. */
object LockedStatus : DeviceStatus
