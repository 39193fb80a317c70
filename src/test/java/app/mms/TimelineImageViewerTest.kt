package app.mms

import android.app.Activity
import android.widget.FrameLayout
import app.messaging3.AudioMessageViewHolder
import app.messaging3.GroupPosition
import app.messaging3.MessageDirection
import app.messaging3.MessageItem
import app.messaging3.ThreadAdapter
import app.messaging3.TimelineAttachment
import app.messaging3.TimelineMessageId
import app.messaging3.Transport
import app.messaging3.UnifiedTimelineMessage
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelineImageViewerTest {
    @Test
    fun tappingARowsImageOpensTheViewerOnItsPart() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = ThreadAdapter { null }
        adapter.submitList(listOf(MessageItem(UnifiedTimelineMessage(TimelineMessageId(Transport.MMS, 7L), 1L, 1L,
            MessageDirection.INCOMING, "+15550001", null, "Look", null, listOf(TimelineAttachment(1, 31L, "image/png", "a.png")),
            emptyList(), false), GroupPosition.SINGLE)))
        val holder = adapter.onCreateViewHolder(FrameLayout(screen), adapter.getItemViewType(0)) as AudioMessageViewHolder
        adapter.onBindViewHolder(holder, 0)
        holder.binding.imageView.performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(MmsImageViewerActivity::class.java.name, started.component!!.className)
        assertEquals("content://mms/part/31", started.getStringExtra("part_uri"))
    }
}
