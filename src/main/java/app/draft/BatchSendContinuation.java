/*
 * When invokeSuspend runs, it stores the result in resumeValue, flags resumeState and calls
 * sender.loadDraft(null, this), so loadDraft receives this object with both fields updated.
 */
package app.draft;

import records.RecordBatch;
import records.RecordSummary;

import sending.MmsSender;

public final class BatchSendContinuation extends W4.c_2 {

    public final MmsSender sender;
    public Object resumeValue;
    public int resumeState;
    public RecordBatch batch;
    public RecordSummary summary;

    public BatchSendContinuation(MmsSender sender, W4.c_2 continuation) {
        super(continuation);
        this.sender = sender;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        // OR-ing Integer.MIN_VALUE sets only the sign bit, so 2 becomes -2147483646 and the low 31
        // bits are kept.
        resumeState |= Integer.MIN_VALUE;
        return sender.loadDraft(null, this);
    }
}
