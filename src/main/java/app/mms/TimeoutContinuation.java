/*
 * Resumption frame for DispositionState.scheduleNextAttempt. invokeSuspend saves its argument,
 * sets label's sign bit and calls that method with four nulls, false and this frame.
 */
package app.mms;

public final class TimeoutContinuation extends W4.c_2 {
    public JournalContext journal;
    public int label;
    public Object message;
    public Object pdu;
    public Object result;
    public Object transaction;
    public long timestamp;

    public TimeoutContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.scheduleNextAttempt(null, null, null, null, false, this);
    }
}
