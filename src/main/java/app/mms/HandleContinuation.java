/*
 * Resumption frame for DispositionState.lookupProviderRow: invokeSuspend keeps its argument, sets
 * label's sign bit and calls that method with two nulls and itself.
 */
package app.mms;

public final class HandleContinuation extends W4.c_2 {
    public int label;
    public Object result;

    public HandleContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.lookupProviderRow(null, null, this);
    }
}
