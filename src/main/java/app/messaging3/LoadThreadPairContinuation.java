/*
 * Keeps a ThreadPair target across suspensions of one activity call, with the resumed value in
 * result and resultFlags carrying the top-bit mark.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Frame object for commitOutgoing, an instance method on the stored activity.
 */
public final class LoadThreadPairContinuation extends ContinuationImpl {

    public ThreadPair target;
    public final ConversationActivity activity;

    public LoadThreadPairContinuation(ConversationActivity conversationActivity, Continuation continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        // Both leading arguments are null, so only this frame passes data into the call.
        return activity.commitOutgoing$jennamessages(null, null, this);
    }
}
