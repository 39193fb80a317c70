package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import W4.c_2;

/**
 * Frame object for restoreComposerImage on the stored activity, with cursor and conversation
 * fields.
 */
public final class RestoreComposerImageContinuation extends c_2 {

    public GroupMmsLeaseTarget cursor;
    public final ConversationActivity activity;
    public RestoreComposerImageContinuation(ConversationActivity conversationActivity, c_2 continuation) {
        super(continuation);
        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        // Sets the sign bit and keeps the lower bits. The call passes null and this object.
        resultFlags = i;
        int token = ConversationActivity.classToken;
        return activity.restoreComposerImage(null, this);
    }

    public ComposerTarget conversation;

}
