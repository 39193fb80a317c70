/*
 * Frame for one ConversationActivity.acquireComposerImage$jennamessages call, keeping a
 * ComposerTarget, a thread id, a SubscriptionHolder and an untyped slot across suspensions,
 * alongside the resumed result and its flag word.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AcquireComposerImageContinuation extends ContinuationImpl {

    public ComposerTarget conversation;

    public long threadId;

    public Object first;

    public SubscriptionHolder holder;

    public final ConversationActivity activity;
    public AcquireComposerImageContinuation(ConversationActivity conversationActivity, Continuation continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // OR with Integer.MIN_VALUE sets only the top bit, so resultFlags 3 becomes 0x80000003 and
        // the lower bits survive.
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        return activity.acquireComposerImage$jennamessages(null, null, this);
    }
}
