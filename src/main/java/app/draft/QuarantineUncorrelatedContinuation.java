/*
 * Keeps the suspended state of OutgoingMmsProcessor.quarantineUncorrelated; on resume it records
 * the value and re-enters the method with null and itself.
 */
package app.draft;

import W4.c_2;
import mms.staging.MmsOutgoingTerminalCallback;

public final class QuarantineUncorrelatedContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public QuarantineUncorrelatedContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.quarantineUncorrelated(null, this);
    }

    public MmsOutgoingTerminalCallback entry;
}
