/*
 * Keeps the suspended state of ConversationListBinding.applyPromotionEvidence; on resume it stores
 * the incoming value and calls that method again, passing null for both data arguments and itself
 * last.
 */
package app.draft;

import W4.c_2;
import app.conversation.ConversationListBinding;
import app.mms2.MmsTextDraftPromotionEvidence;

public final class ApplyPromotionEvidenceContinuation extends c_2 {
    public Object result;
    public int label;
    public final ConversationListBinding binding;

    public ApplyPromotionEvidenceContinuation(ConversationListBinding owner, final c_2 completion) {
        super(completion);
        binding = owner;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.binding.applyPromotionEvidence(null, null, this);
    }

    /**
     * These fields persist between calls because the same object is handed back to
     * applyPromotionEvidence on each resumption.
     */
    public OutgoingMmsCarrierPolicy session;
    public MmsTextDraftPromotionEvidence lease;
}
