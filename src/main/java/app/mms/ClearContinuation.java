/*
 * Resumption frame for DispositionState.finishOperation: invokeSuspend keeps its argument in
 * result, sets label's sign bit and calls that method with three nulls and itself.
 */
package app.mms;

public final class ClearContinuation extends W4.c_2 {
    public int label;
    public FailureDetail queue;
    public Object result;

    public ClearContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.finishOperation(null, null, null, this);
    }
}
