/*
 * Resumption frame for DispositionState.submitRequest: invokeSuspend saves its argument, sets
 * label's sign bit and calls that method with two nulls and this frame.
 */
package app.mms;

public final class ReleaseContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public MmsOperation message;
    public Object result;

    public ReleaseContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.submitRequest(null, null, this);
    }
}
