/*
 * Resumption frame for DispositionState.processPendingOperation: invokeSuspend keeps its argument,
 * sets label's sign bit and calls that method with two nulls and itself.
 */
package app.mms;

public final class ProtocolContinuation extends W4.c_2 {
    public Object journal;
    public Object operation;
    public Object value;
    public Object result;
    public int label;

    public ProtocolContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.processPendingOperation(null, null, this);
    }
}
