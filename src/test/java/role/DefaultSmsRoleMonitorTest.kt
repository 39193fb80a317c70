package role

import android.app.role.RoleManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultSmsRoleMonitorTest {
    /** The outbox recovery pass stops (ROLE_LOST) as soon as a check sees the role gone. */
    @Test
    fun roleLostBetweenChecksIsSeen() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(RoleManager::class.java)
        val roles = shadowOf(manager)
        val monitor = DefaultSmsRoleMonitor(context)
        // The shadow's role holders outlive the test: leave them as found.
        val heldBefore = manager.isRoleHeld(RoleManager.ROLE_SMS)
        try {
            if (heldBefore) roles.removeHeldRole(RoleManager.ROLE_SMS)
            assertEquals(DefaultSmsRoleNotHeld, monitor.currentStatus())
            roles.addHeldRole(RoleManager.ROLE_SMS)
            assertEquals(DefaultSmsRoleHeld, monitor.currentStatus())
            roles.removeHeldRole(RoleManager.ROLE_SMS)
            assertEquals(DefaultSmsRoleNotHeld, monitor.currentStatus())
        } finally {
            if (heldBefore && !manager.isRoleHeld(RoleManager.ROLE_SMS)) roles.addHeldRole(RoleManager.ROLE_SMS)
        }
    }
}
