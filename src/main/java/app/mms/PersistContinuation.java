/*
 * Resumption frame for DispositionState.completeOperation. invokeSuspend stores its argument in
 * result, ORs Integer.MIN_VALUE into label and calls that method with three nulls and this frame.
 */
package app.mms;

import java.util.List;

public final class PersistContinuation extends W4.c_2 {
    public Object journal;
    public Object operation;
    public Object response;
    public Object value;
    public int label;
    public List items;
    public Object result;

    public PersistContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.completeOperation(null, null, null, this);
    }
}
