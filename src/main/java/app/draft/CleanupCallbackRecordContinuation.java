/*
 * Keeps the suspended state of OutgoingMmsProcessor.cleanupCallbackRecord and re-enters it on
 * resume, passing nulls for both data arguments and itself last.
 */
package app.draft;

import W4.c_2;
import mms.staging.MmsOutgoingCallbackCorrelation;
import mms.staging.MmsOutgoingTerminalCallback;
import z5.a_2;

public final class CleanupCallbackRecordContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public CleanupCallbackRecordContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        // The resumed value is stored in value, not result, so result is never written by this
        // class.
        value = o;
        label |= Integer.MIN_VALUE;
        return this.store.cleanupCallbackRecord(null, null, this);
    }

    public Object value;
    /**
     * entry, lease and session are read and written only by the resumed method; this class just
     * carries them.
     */
    public MmsOutgoingCallbackCorrelation entry;
    public a_2 lease;
    public MmsOutgoingTerminalCallback session;
}
