/*
 * Keeps the suspended state of OutgoingMmsProcessor.dispatchCallbackOutcome; on resume it records
 * the value in result and re-enters that method with two nulls and itself.
 */
package app.draft;

import W4.c_2;
import mms.staging.MmsOutgoingCallbackCorrelation;

public final class DispatchCallbackOutcomeContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public DispatchCallbackOutcomeContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.dispatchCallbackOutcome(null, null, this);
    }

    /**
     * entry and value are filled in by dispatchCallbackOutcome and survive until the next
     * resumption.
     */
    public MmsOutgoingCallbackCorrelation entry;
    public Object value;
}
