/*
 * Immutable value for one outgoing send: thread, recipient, body, subscription id, segment count,
 * a timestamp and an attachment list, with equality and hashing over all seven fields.
 */
package app.messaging3;

import java.util.ArrayList;

public final class DirectMmsSendRequest {

    public final long nowMillis;
    public final long threadId;

    public final int smsSegmentCount;

    public final int subscriptionId;

    public final String body;

    public final String recipient;

    public final ArrayList attachments;
    /**
     * Parameter order differs from field declaration order: callers pass threadId, recipient,
     * body, subscriptionId, smsSegmentCount, nowMillis, attachments.
     */
    public DirectMmsSendRequest(long threadId, String recipient, String body, int subscriptionId, int smsSegmentCount, long nowMillis, ArrayList attachments) {

        this.threadId = threadId;
        this.recipient = recipient;
        this.body = body;
        this.subscriptionId = subscriptionId;
        this.smsSegmentCount = smsSegmentCount;
        this.nowMillis = nowMillis;
        this.attachments = attachments;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof DirectMmsSendRequest)) return false;
            DirectMmsSendRequest that = (DirectMmsSendRequest) other;
            // recipient, body and attachments must be non-null on this object or these equals
            // calls throw; attachments compare element by element, in order.
            if (threadId != that.threadId || !recipient.equals(that.recipient) || !body.equals(that.body) || subscriptionId != that.subscriptionId || smsSegmentCount != that.smsSegmentCount || nowMillis != that.nowMillis || !attachments.equals(that.attachments)) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields with multiplier 31 starting from threadId, so each earlier field is
        // weighted by a higher power of 31.
        return attachments.hashCode() + 31 * (Long.hashCode(nowMillis) + 31 * (smsSegmentCount + 31 * (subscriptionId + 31 * (body.hashCode() + 31 * (recipient.hashCode() + 31 * Long.hashCode(threadId))))));
    }

    @Override
    public final String toString() {
        // The printed label is DirectMmsComposerSendRequest, not the class name.
        return "DirectMmsComposerSendRequest(threadId=" + threadId + ", recipient=" + recipient + ", body=" + body + ", subscriptionId=" + subscriptionId + ", smsSegmentCount=" + smsSegmentCount + ", nowMillis=" + nowMillis + ", attachments=" + attachments + ")";
    }
}
