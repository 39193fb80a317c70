/*
 * Resumption frame for DispositionState.downloadMessage: invokeSuspend saves its argument in
 * result, sets the sign bit of label, keeps label's lower bits and calls that method with two
 * nulls and this frame.
 */
package app.mms;

import mms.staging.ReadyOperation;

public final class ProcessRecoveryContinuation extends W4.c_2 {
    public Object result;
    public int label;
    public JournalContext journal;
    public MmsOperation message;
    public ReadyOperation response;

    public ProcessRecoveryContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.downloadMessage(null, null, this);
    }
}
