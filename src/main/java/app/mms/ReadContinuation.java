/*
 * Resumption frame for DispositionState.resolveMessageIdentity: invokeSuspend stores its argument
 * in result, sets the sign bit of label and calls that method with three nulls, 0L and this frame.
 */
package app.mms;

public final class ReadContinuation extends W4.c_2 {
    public Object journal;
    public Object candidate;
    public int label;
    public JournalHandle outcome;
    public Object result;
    public long timestamp;

    public ReadContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.resolveMessageIdentity(null, null, null, 0L, this);
    }
}
