/*
 * Keeps the suspended state of ConversationListBinding.resolveCarrierPolicy and, when resumed,
 * calls it again with null and itself.
 */
package app.draft;

import W4.c_2;
import app.conversation.ConversationListBinding;

public final class ResolveCarrierPolicyContinuation extends c_2 {
    public Object result;
    public int label;
    public final ConversationListBinding binding;

    public ResolveCarrierPolicyContinuation(ConversationListBinding owner, final c_2 completion) {
        super(completion);
        binding = owner;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.binding.resolveCarrierPolicy(null, this);
    }

    /**
     * session and value hold the method's intermediate results between resumptions.
     */
    public OutgoingMmsCarrierPolicy session;
    public Object value;
}
