/*
 * Resume frame for ConversationListCache2.reconcileUntilIdle$jennamessages; it keeps only the
 * result in message and the flag word value, then re-enters that method with itself.
 */
package app.conversation;

public final class RefreshContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final ConversationListCache2 this$0;
    public Object message;
    public int value;

    public RefreshContinuation(ConversationListCache2 conversationListCache2, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = conversationListCache2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.reconcileUntilIdle$jennamessages(this);
    }
}
