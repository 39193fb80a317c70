/*
 * Keeps the suspended state of OutgoingMmsProcessor.resolveMailboxCallback; on resume it stores
 * the value and re-enters that method with null and itself.
 */
package app.draft;

import W4.c_2;
import mms.staging.MmsOutgoingTerminalCallback;

public final class ResolveMailboxCallbackContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public ResolveMailboxCallbackContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.resolveMailboxCallback(null, this);
    }

    public MmsOutgoingTerminalCallback session;
}
