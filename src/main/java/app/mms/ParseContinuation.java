/*
 * Resumption frame for DispositionState.acknowledgeCallback: invokeSuspend stores its argument in
 * result, sets label's sign bit and calls that method with two nulls and this frame.
 */
package app.mms;

import mms.staging.MmsTransportCallbackIdentity;

public final class ParseContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public Object result;
    public MmsTransportCallbackIdentity response;

    public ParseContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.acknowledgeCallback(null, null, this);
    }
}
