/*
 * Resumption frame for DispositionState.findMessageIdentity. invokeSuspend stores its argument in
 * result, sets the sign bit of label and calls that method with two nulls, 0L and this frame.
 */
package app.mms;

import app.mms2.MmsDownloadCandidate;

public final class SweepContinuation extends W4.c_2 {
    public MmsDownloadCandidate downloadCandidate;
    public JournalContext journal;
    public int label;
    public JournalHandle outcome;
    public Object result;
    public long timestamp;

    public SweepContinuation(U4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DispositionState.findMessageIdentity(null, null, 0L, this);
    }
}
