/*
 * Keeps the suspended state of OutgoingMmsProcessor.resolvePersistedCallback and re-enters it with
 * null and itself when resumed.
 */
package app.draft;

import U4.d_2;
import W4.c_2;
import mms.staging.MmsOutgoingCallbackCorrelation;
import z5.a_2;

public final class ResolvePersistedCallbackContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    /**
     * The completion parameter is typed d_2, unlike the c_2 completions of the sibling classes.
     */
    public ResolvePersistedCallbackContinuation(OutgoingMmsProcessor processor, final d_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.resolvePersistedCallback(null, this);
    }

    public Object value;
    public MmsOutgoingCallbackCorrelation entry;
    public a_2 session;
}
