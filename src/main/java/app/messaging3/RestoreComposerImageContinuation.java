/*
 * Frame for ConversationActivity.restoreComposerImage$jennamessages, saving a
 * GroupMmsComposerLeaseTarget and a ComposerTarget between suspensions; the ComposerTarget field
 * is declared after invokeSuspend.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RestoreComposerImageContinuation extends ContinuationImpl {

    public GroupMmsComposerLeaseTarget cursor;
    public final ConversationActivity activity;
    public RestoreComposerImageContinuation(ConversationActivity conversationActivity, Continuation continuation) {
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
        // The single leading argument is null, so on resumption this frame is what carries data
        // into the activity call.
        return activity.restoreComposerImage$jennamessages(null, this);
    }

    public ComposerTarget conversation;

}
