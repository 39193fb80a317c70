package app.conversation;

import java.util.List;

/**
 * Suspend frame for ConversationListFragment.resolveContactNames; list survives suspension and
 * null is passed on each re-entry.
 */
public final class RecipientSetContinuation extends W4.c_2 {
    public final ConversationListFragment this$0;
    public List list;
    public Object message;
    public int value;

    public RecipientSetContinuation(ConversationListFragment conversationListFragment, W4.c_2 completion) {
        super(completion);
        this.this$0 = conversationListFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        return ConversationListFragment.resolveContactNames(this.this$0, null, this);
    }
}
