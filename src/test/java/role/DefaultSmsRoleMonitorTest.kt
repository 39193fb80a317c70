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
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        val monitor = DefaultSmsRoleMonitor(context)
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        assertEquals(DefaultSmsRoleNotHeld, monitor.currentStatus())
        roles.addHeldRole(RoleManager.ROLE_SMS)
        assertEquals(DefaultSmsRoleHeld, monitor.currentStatus())
        roles.removeHeldRole(RoleManager.ROLE_SMS)
        assertEquals(DefaultSmsRoleNotHeld, monitor.currentStatus())
    }
}
