/*
 * Keeps the suspended state of OutgoingMmsProcessor.finalizeCallback and re-enters it on resume
 * with two null arguments and itself as the last argument.
 */
package app.draft;

import W4.c_2;
import mms.staging.MmsOutgoingTerminalCallback;
import z5.a_2;

public final class FinalizeCallbackContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public FinalizeCallbackContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        // Unlike most sibling classes, the resumed value lands in value and result stays unset.
        value = o;
        label |= Integer.MIN_VALUE;
        return this.store.finalizeCallback(null, null, this);
    }

    public Object value;
    public MmsOutgoingTerminalCallback entry;
    public a_2 session;
}
