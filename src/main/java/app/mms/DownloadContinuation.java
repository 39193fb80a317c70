/*
 * Resumption frame for DispositionState.handleFailure: invokeSuspend saves its argument in result,
 * sets label's sign bit and calls that method with five null arguments and this frame.
 */
package app.mms;

public final class DownloadContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public Object message;
    public Object pdu;
    public Object result;
    public Object sender;

    public DownloadContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.handleFailure(null, null, null, null, null, this);
    }
}
