/*
 * Keeps the suspended state of OutgoingMmsProcessor.handleProviderPromotion; on resume it writes
 * the value to value, not result, and calls the method again with null and itself.
 */
package app.draft;

import W4.c_2;
import app.mms2.MmsTextDraftPromotion;
import app.mms2.MmsTextDraftPromotionEvidence;

public final class HandleProviderPromotionContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public HandleProviderPromotionContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        this.value = o;
        this.label |= Integer.MIN_VALUE;
        return this.store.handleProviderPromotion(null, this);
    }

    public Object value;
    /**
     * operation, lease and session carry the method's working values across a suspension.
     */
    public Operation operation;
    public MmsTextDraftPromotionEvidence lease;
    public MmsTextDraftPromotion session;
}
