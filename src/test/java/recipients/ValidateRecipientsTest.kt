/*
 * Checks validateRecipients on keys from buildLeaseKey. A group MMS list comes back deduplicated,
 * whitespace-stripped and sorted as the draft target, and gives the same owner key in any order
 * for one thread but a different key for another thread. A direct SMS thread, or thread id 0,
 * gives InvalidLeaseState.
 */
package recipients

import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.messaging3.InvalidLeaseState
import app.messaging3.ReadyLeaseState
import leasekey.buildLeaseKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidateRecipientsTest {
    @Test
    fun groupRecipientsBindOneOwnerWhateverTheirOrderAndDirectThreadsBindNone() {
        // The duplicate and the leading-space entry here must collapse to the two sorted numbers
        // asserted below.
        val a = validateRecipients(buildLeaseKey(9L, GroupMms(9L, listOf("+15550002", " +15550001", "+15550002"))))
        val b = validateRecipients(buildLeaseKey(9L, GroupMms(9L, listOf("+15550001", "+15550002"))))
        val ready = a as ReadyLeaseState
        assertEquals(listOf("+15550001", "+15550002"), ready.value.draftTarget.recipients)
        assertEquals(ready.value.ownerKey, (b as ReadyLeaseState).value.ownerKey)
        assertEquals(9L, ready.value.binding.threadId)
        val otherThread = validateRecipients(buildLeaseKey(10L, GroupMms(10L, listOf("+15550001", "+15550002"))))
        assertNotEquals(ready.value.ownerKey, (otherThread as ReadyLeaseState).value.ownerKey)
        assertTrue(validateRecipients(buildLeaseKey(9L, DirectSms("+15550001"))) is InvalidLeaseState)
        assertTrue(validateRecipients(buildLeaseKey(0L, GroupMms(0L, listOf("+15550001", "+15550002")))) is InvalidLeaseState)
    }
}
