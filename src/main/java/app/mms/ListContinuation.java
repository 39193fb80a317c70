/*
 * Resumption frame for DispositionState.sendPendingResponses: invokeSuspend stores its argument in
 * result, sets the sign bit of label and calls that method with two nulls and this frame.
 */
package app.mms;

import java.util.List;

public final class ListContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public MmsOperation message;
    public Object result;
    public Object value;
    public List items;

    public ListContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.sendPendingResponses(null, null, this);
    }
}
