package com.lannerix.jennamessages.mms

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    fun showsTheImageOfAnMmsPart() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val part = resolver.insert(Uri.parse("content://mms/1/part"), ContentValues().apply { put("mid", 1); put("ct", "image/png") })!!
        resolver.openOutputStream(part)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val activity = open(part.toString())
        val image = activity.findViewById<ImageView>(R.id.image_view)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (image.drawable != null) break
            Thread.sleep(20)
        }
        assertNotNull(image.drawable)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closesWithoutAPartOrWhenThePartCannotBeRead() {
        assertTrue(open(null).isFinishing)
        val activity = open("content://mms/part/999")
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(20)
        }
        assertTrue(activity.isFinishing)
    }
}
