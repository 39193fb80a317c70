/*
 * Resumption frame for DispositionState.handleProtocolCallback. invokeSuspend stores its argument
 * in result, ORs Integer.MIN_VALUE into label so the lower bits stay as they were, and calls that
 * method with two nulls and this frame.
 */
package app.mms;

import mms.staging.MmsTransportCallbackIdentity;

public final class CommitContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public Object message;
    public Object pdu;
    public MmsTransportCallbackIdentity response;
    public Object result;

    public CommitContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.handleProtocolCallback(null, null, this);
    }
}
