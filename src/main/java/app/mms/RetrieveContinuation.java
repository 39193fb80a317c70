/*
 * Resumption frame for DispositionState.processRetrieveConf: invokeSuspend stores its argument in
 * result, sets the sign bit of label and calls that method with two nulls and this frame.
 */
package app.mms;

public final class RetrieveContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public Object message;
    public Object pdu;
    public Object result;
    public Object transaction;

    public RetrieveContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.processRetrieveConf(null, null, this);
    }
}
