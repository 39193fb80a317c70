package app.conversation;

import z5.a_2;

/**
 * Suspend frame for ConversationListCache2.reloadConversations; pending survives suspension, label
 * holds the resumed result.
 */
public final class SyncContinuation extends W4.c_2 {
    public a_2 pending;
    public final ConversationListCache2 this$0;
    public Object label;
    public int value;

    public SyncContinuation(ConversationListCache2 conversationListCache2, W4.c_2 completion) {
        super(completion);
        this.this$0 = conversationListCache2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.label = obj;
        this.value |= Integer.MIN_VALUE;
        return this.this$0.reloadConversations(this);
    }
}
