/*
 * Resume frame for ConversationListCache2.reloadConversations$jennamessages: pending keeps a Mutex
 * across suspension, label receives the result, and invokeSuspend flags value and re-enters that
 * method with itself.
 */
package app.conversation;

import kotlinx.coroutines.sync.Mutex;

public final class SyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Mutex pending;
    public final ConversationListCache2 this$0;
    public Object label;
    public int value;

    public SyncContinuation(ConversationListCache2 conversationListCache2, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = conversationListCache2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.label = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.reloadConversations$jennamessages(this);
    }
}
