package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import W4.c_2;

/**
 * Frame object for loadThreadPair, an instance method on the stored activity.
 */
public final class LoadThreadPairContinuation extends c_2 {

    public ThreadPair target;
    public final ConversationActivity activity;

    public LoadThreadPairContinuation(ConversationActivity conversationActivity, c_2 continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        // Sets the sign bit and keeps the lower bits, then re-enters with two nulls and this
        // object.
        resultFlags = i;
        int token = ConversationActivity.classToken;
        return activity.loadThreadPair(null, null, this);
    }
}
