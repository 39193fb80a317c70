/*
 * One Comparator class serves many orderings, chosen by the int given at construction. In most
 * cases LOCKS holds a primary comparator and ties are broken by a per-type key such as a thread
 * id, token, sequence, part id, message id or rank, passed to MmsDecoder.compareNullable. Cases 11
 * and 12 chain another SortComparator, so orderings compose by nesting instances, and any value
 * outside 0 to 13 orders Material buttons inside a toggle group.
 */
package app.conversation;

import app.draft.DispatchRecord;
import app.draft.RecordComparator;
import app.mms.EntryComparator;
import app.mms.IncomingMmsOperation;
import app.mms.receipts.MmsReceiptEvent;
import app.mms2.MmsPartMetadata;
import app.mms5.MmsDecoder;
import app.messaging.PrimaryComparator;
import app.messaging3.Message;
import app.messaging3.SubscriptionComparator;
import app.messaging3.TimelineAttachment;
import app.messaging3.UnifiedTimelineMessage;
import app.ranking.RankedEntry;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    /**
     * Selects which ordering compare applies; values above 13 or below 0 fall to the button
     * ordering.
     */
    public final int value;
    /**
     * Case-specific collaborator: the primary comparator for cases 0 to 13, or the toggle group
     * for the default case.
     */
    public final Object LOCKS;

    /**
     * obj must be of the type the chosen case casts it to; a mismatch only shows as a
     * ClassCastException when compare first runs.
     */
    public SortComparator(Object obj, int i) {
        this.value = i;
        this.LOCKS = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Each case's casts also fix the element type, so sorting other objects with it throws
        // ClassCastException.
        switch (this.value) {
            case 0:
                int compare = ((PrimaryComparator) this.LOCKS).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                // Case 0 passes obj2's threadId first, reversed from every other case, so this
                // tie-break runs opposite to theirs.
                return MmsDecoder.compareNullable(Long.valueOf(((Conversation) obj2).threadId), Long.valueOf(((Conversation) obj).threadId));
            // Cases 1 and 2 run the same code: EntryComparator first, then the
            // IncomingMmsOperation token.
            case 1:
                int compare2 = ((EntryComparator) this.LOCKS).compare(obj, obj2);
                if (compare2 == 0) {
                    return MmsDecoder.compareNullable(((IncomingMmsOperation) obj).token, ((IncomingMmsOperation) obj2).token);
                }
                return compare2;
            case 2:
                int compare3 = ((EntryComparator) this.LOCKS).compare(obj, obj2);
                if (compare3 == 0) {
                    return MmsDecoder.compareNullable(((IncomingMmsOperation) obj).token, ((IncomingMmsOperation) obj2).token);
                }
                return compare3;
            case 3:
                // Case 3 ties on DispatchRecord.sequence, boxed to Long for compareNullable.
                int compare4 = ((RecordComparator) this.LOCKS).compare(obj, obj2);
                if (compare4 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((DispatchRecord) obj).sequence), Long.valueOf(((DispatchRecord) obj2).sequence));
                }
                return compare4;
            case 4:
                // Cases 4, 5 and 6 share this pattern and differ only in the tie key:
                // reportMessageId, partId and Message id.
                int compare5 = ((PrimaryComparator) this.LOCKS).compare(obj, obj2);
                if (compare5 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((MmsReceiptEvent) obj).reportMessageId), Long.valueOf(((MmsReceiptEvent) obj2).reportMessageId));
                }
                return compare5;
            case 5:
                int compare6 = ((PrimaryComparator) this.LOCKS).compare(obj, obj2);
                if (compare6 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((MmsPartMetadata) obj).partId), Long.valueOf(((MmsPartMetadata) obj2).partId));
                }
                return compare6;
            case 6:
                int compare7 = ((PrimaryComparator) this.LOCKS).compare(obj, obj2);
                if (compare7 != 0) {
                    return compare7;
                }
                return MmsDecoder.compareNullable(Long.valueOf(((Message) obj).id), Long.valueOf(((Message) obj2).id));
            // Cases 7, 8 and 9 run the same code: SubscriptionComparator first, then the
            // TimelineAttachment providerPartId.
            case 7:
                int compare8 = ((SubscriptionComparator) this.LOCKS).compare(obj, obj2);
                if (compare8 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((TimelineAttachment) obj).providerPartId), Long.valueOf(((TimelineAttachment) obj2).providerPartId));
                }
                return compare8;
            case 8:
                int compare9 = ((SubscriptionComparator) this.LOCKS).compare(obj, obj2);
                if (compare9 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((TimelineAttachment) obj).providerPartId), Long.valueOf(((TimelineAttachment) obj2).providerPartId));
                }
                return compare9;
            case 9:
                int compare10 = ((SubscriptionComparator) this.LOCKS).compare(obj, obj2);
                if (compare10 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((TimelineAttachment) obj).providerPartId), Long.valueOf(((TimelineAttachment) obj2).providerPartId));
                }
                return compare10;
            case 10:
                int compare11 = ((SubscriptionComparator) this.LOCKS).compare(obj, obj2);
                if (compare11 == 0) {
                    // Missing timestamps sort last.
                    Long l = ((UnifiedTimelineMessage) obj).timestampMillis;
                    if (l == null) {
                        // A null timestamp and a real Long.MAX_VALUE timestamp both end up as
                        // Long.MAX_VALUE here, so this step cannot tell them apart.
                        l = Long.MAX_VALUE;
                    }
                    Long l2 = ((UnifiedTimelineMessage) obj2).timestampMillis;
                    if (l2 == null) {
                        l2 = Long.MAX_VALUE;
                    }
                    int compare12 = MmsDecoder.compareNullable(l, l2);
                    return compare12;
                }
                return compare11;
            case 11:
                // Case 11 asks the nested SortComparator first, then ties on the ordinal of
                // identity.kind, so kinds follow their declaration order.
                int compare13 = ((SortComparator) this.LOCKS).compare(obj, obj2);
                if (compare13 == 0) {
                    int u = ((UnifiedTimelineMessage) obj).identity.kind.ordinal();
                    int u2 = ((UnifiedTimelineMessage) obj2).identity.kind.ordinal();
                    return MmsDecoder.compareNullable(Integer.valueOf(u), Integer.valueOf(u2));
                }
                return compare13;
            case 12:
                // Case 12 likewise chains a SortComparator, then ties on identity.id.
                int compare14 = ((SortComparator) this.LOCKS).compare(obj, obj2);
                if (compare14 == 0) {
                    return MmsDecoder.compareNullable(Long.valueOf(((UnifiedTimelineMessage) obj).identity.id), Long.valueOf(((UnifiedTimelineMessage) obj2).identity.id));
                }
                return compare14;
            case 13:
                // Case 13 ties on RankedEntry.rank, boxed to Integer.
                int compare15 = ((PrimaryComparator) this.LOCKS).compare(obj, obj2);
                if (compare15 == 0) {
                    return MmsDecoder.compareNullable(Integer.valueOf(((RankedEntry) obj).rank), Integer.valueOf(((RankedEntry) obj2).rank));
                }
                return compare15;
            default:
                // Buttons order by v with false before true (Boolean.compareTo), then unpressed
                // before pressed, then by child index in the group held in LOCKS; two buttons
                // equal on both flags at indexes 2 and 0 put the index-0 button first, and a
                // button not in the group gets -1 and sorts ahead.
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                int compareTo = Boolean.valueOf(materialButton.v).compareTo(Boolean.valueOf(materialButton2.v));
                if (compareTo != 0) {
                    return compareTo;
                }
                int compareTo2 = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                if (compareTo2 != 0) {
                    return compareTo2;
                }
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.LOCKS;
                return Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2)));
        }
    }
}
