package app.service

import access.AccessState
import access.Active
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** The device-side access state that the MMS graphs (AppComponents, MmsDecoder) hand their handlers. */
class DeviceInfo(val context: Context) {
    /** Messaging access now: the first failing check (role available, role held, permissions), else Active. */
    fun state(): AccessState {
        val roleManager = context.getSystemService(RoleManager::class.java)
        if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) return RoleUnavailable
        if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) return RoleNotHeld
        val missing = MessagingAccess.REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        return if (missing.isEmpty()) Active else MissingPermissions(missing)
    }
}
