/*
 * Frame for the static ConversationActivity.checkDraftBeforeSend, keeping the draft text, thread
 * id and a pending value between suspensions along with the resumed result.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CheckDraftBeforeSendContinuation extends ContinuationImpl {

    public String text;

    public long threadId;

    public Object pending;
    public final ConversationActivity activity;
    public CheckDraftBeforeSendContinuation(ConversationActivity conversationActivity, Continuation continuation) {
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
        // The activity is passed as the first argument because checkDraftBeforeSend is static; the
        // long slot gets 0L and the rest null.
        return ConversationActivity.checkDraftBeforeSend(activity, 0L, null, null, this);
    }
}
