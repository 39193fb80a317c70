package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import W4.c_2;

/**
 * Frame object for acquireComposerImage, an instance method called on the stored
 * ConversationActivity.
 */
public final class AcquireComposerImageContinuation extends c_2 {

    public ComposerTarget conversation;

    public long threadId;

    public Object first;

    public SubscriptionHolder holder;

    public final ConversationActivity activity;
    public AcquireComposerImageContinuation(ConversationActivity conversationActivity, c_2 continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        // Sets the sign bit, then calls acquireComposerImage on the stored activity with two nulls
        // and this object.
        resultFlags = i;
        int token = ConversationActivity.classToken;
        return activity.acquireComposerImage(null, null, this);
    }
}
