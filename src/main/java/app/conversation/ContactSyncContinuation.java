package app.conversation;

import z5.d_2;

/**
 * Suspend frame for ConversationListCache2.runReconcile; label keeps a d_2 across suspension,
 * message the resumed result.
 */
public final class ContactSyncContinuation extends W4.c_2 {
    public d_2 label;
    public final ConversationListCache2 this$0;
    public Object message;
    public int value;

    public ContactSyncContinuation(ConversationListCache2 conversationListCache2, W4.c_2 completion) {
        super(completion);
        this.this$0 = conversationListCache2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        return ConversationListCache2.runReconcile(this.this$0, this);
    }
}
