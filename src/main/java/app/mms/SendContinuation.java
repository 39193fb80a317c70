/*
 * Resumption frame for DispositionState.handleDownloadCallback. invokeSuspend stores its argument
 * in result, ORs Integer.MIN_VALUE into label and calls that method with two nulls and this frame.
 */
package app.mms;

import mms.staging.MmsTransportCallbackIdentity;

public final class SendContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public MmsOperation message;
    public MmsTransportCallbackIdentity response;
    public Object result;

    public SendContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.handleDownloadCallback(null, null, this);
    }
}
