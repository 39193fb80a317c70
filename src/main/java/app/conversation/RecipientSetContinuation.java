/*
 * Resume frame for ConversationListFragment.resolveContactNames$jennamessages: list is carried
 * across suspension, message receives the result, and invokeSuspend calls that method again with a
 * null first argument.
 */
package app.conversation;

import java.util.List;

public final class RecipientSetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final ConversationListFragment this$0;
    public List list;
    public Object message;
    public int value;

    public RecipientSetContinuation(ConversationListFragment conversationListFragment, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = conversationListFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.resolveContactNames$jennamessages(null, this);
    }
}
