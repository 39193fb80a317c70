/*
 * Keeps the suspended state of OutgoingMmsProcessor.settleWithReason; on resume it re-enters that
 * method with three null arguments and itself.
 */
package app.draft;

import W4.c_2;

public final class SettleWithReasonContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public SettleWithReasonContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.settleWithReason(null, null, null, this);
    }

    public Operation operation;
    public ChannelState lease;
}
