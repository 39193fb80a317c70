/*
 * Checks that MmsImageViewerActivity closes itself when its intent has no part URI or names a part
 * that cannot be read.
 */
package com.lannerix.jennamessages.mms

import android.content.Intent
import android.os.Looper
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MmsImageViewerActivityTest {
    private fun open(partUri: String?) = Robolectric.buildActivity(
        MmsImageViewerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MmsImageViewerActivity::class.java).putExtra("part_uri", partUri),
    ).setup().get()

    @Test
    fun closesWithoutAPartOrWhenThePartCannotBeRead() {
        assertTrue(open(null).isFinishing)
        val activity = open("content://mms/part/999")
        // Reading the part ends off the main thread, so the main looper is idled for up to 100
        // rounds of 20 ms before the final check.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(20)
        }
        assertTrue(activity.isFinishing)
    }
}
