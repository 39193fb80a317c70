/*
 * Frame for the static ConversationActivity.finalizeReservedMms with no saved locals beyond the
 * resumed result and resultFlags.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FinalizeReservedMmsContinuation extends ContinuationImpl {

    public final ConversationActivity activity;
    public FinalizeReservedMmsContinuation(ConversationActivity conversationActivity, Continuation continuation) {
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
        // Passes the activity explicitly because the target is static, with 0L for the long
        // argument and null for the other.
        return ConversationActivity.finalizeReservedMms(activity, 0L, null, this);
    }
}
