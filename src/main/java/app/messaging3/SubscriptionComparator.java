/*
 * Comparator whose ordering depends on the kind fixed at construction: SIM slot index for
 * SubscriptionInfo, index for TimelineAttachment, timestamp presence for UnifiedTimelineMessage,
 * and enum ordinal for NoticeKind. Elements are cast according to the kind, so sorting values of
 * another type throws ClassCastException.
 */
package app.messaging3;

import android.telephony.SubscriptionInfo;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class SubscriptionComparator implements Comparator {

    public final int kind;
    public SubscriptionComparator(int kind) {

        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Kinds 0 to 4 are explicit; any other value, including a negative one, falls to the
        // NoticeKind ordering.
        int i = kind;
        switch (i) {
            case 0:
                SubscriptionInfo subscriptionInfo = (SubscriptionInfo) first;
                int simSlotIndex = subscriptionInfo.getSimSlotIndex();
                SubscriptionInfo subscriptionInfo2 = (SubscriptionInfo) second;
                // Ascending by slot index: comparing slot 1 with slot 0 gives a positive result,
                // so slot 0 sorts first.
                return ComparisonsKt.compareValues(simSlotIndex, Integer.valueOf(subscriptionInfo2.getSimSlotIndex()));
            // Kinds 1 to 3 behave identically: TimelineAttachment is ordered by its index (the
            // part sequence).
            case 1:
                TimelineAttachment timelineAttachment = (TimelineAttachment) first;
                // Kotlin compareValues treats a null index as smaller than any value, so
                // attachments without an index sort ahead of indexed ones.
                Integer num = timelineAttachment.getIndex();
                TimelineAttachment timelineAttachment2 = (TimelineAttachment) second;
                return ComparisonsKt.compareValues(num, timelineAttachment2.getIndex());
            case 2:
                TimelineAttachment timelineAttachment3 = (TimelineAttachment) first;
                Integer num2 = timelineAttachment3.getIndex();
                TimelineAttachment timelineAttachment4 = (TimelineAttachment) second;
                return ComparisonsKt.compareValues(num2, timelineAttachment4.getIndex());
            case 3:
                TimelineAttachment timelineAttachment5 = (TimelineAttachment) first;
                Integer num3 = timelineAttachment5.getIndex();
                TimelineAttachment timelineAttachment6 = (TimelineAttachment) second;
                return ComparisonsKt.compareValues(num3, timelineAttachment6.getIndex());
            case 4:
                UnifiedTimelineMessage unifiedTimelineMessage = (UnifiedTimelineMessage) first;
                Long timestamp = unifiedTimelineMessage.getTimestampMillis();
                boolean firstMissing = timestamp == null;
                UnifiedTimelineMessage unifiedTimelineMessage2 = (UnifiedTimelineMessage) second;
                boolean secondMissing = unifiedTimelineMessage2.getTimestampMillis() == null;
                // Orders by whether the timestamp is missing, not by its value: false precedes
                // true, so messages with a timestamp come first and any two with timestamps
                // compare equal.
                return ComparisonsKt.compareValues(firstMissing, secondMissing);
            default:
                NoticeKind noticeKind = (NoticeKind) first;
                // Ascending by the declaration order of the NoticeKind constants.
                int ordinal = noticeKind.ordinal();
                NoticeKind noticeKind2 = (NoticeKind) second;
                return ComparisonsKt.compareValues(ordinal, Integer.valueOf(noticeKind2.ordinal()));
        }
    }
}
