/*
 * Resumption frame for DispositionState.retryAfterDelay: invokeSuspend stores its argument in
 * result, sets the sign bit of label and calls that method with three nulls and this frame.
 */
package app.mms;

public final class ExpiryContinuation extends W4.c_2 {
    public long deadline;
    public int label;
    public MmsOperation message;
    public FailureDetail queue;
    public Object result;

    public ExpiryContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.retryAfterDelay(null, null, null, this);
    }
}
