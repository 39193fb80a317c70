/*
 * Resume frame for ConversationListCache2.runReconcile; it keeps the owning cache so invokeSuspend
 * can call back into it.
 */
package app.conversation;

import kotlinx.coroutines.sync.Mutex;

/**
 * Suspend frame for ConversationListCache2.runReconcile; label keeps the Mutex across suspension,
 * message the resumed result.
 */
public final class ContactSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Mutex label;
    public final ConversationListCache2 this$0;
    public Object message;
    public int value;

    public ContactSyncContinuation(ConversationListCache2 conversationListCache2, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = conversationListCache2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        // After marking value with its sign bit, the frame hands itself straight back to
        // runReconcile, which reads the stored result from message.
        this.value |= Integer.MIN_VALUE;
        return this.this$0.runReconcile(this);
    }
}
