/*
 * invokeSuspend records the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.handleCleanupState(null, this). The timestamp field is a primitive long, so it starts at
 * 0.
 */
package app.draft;

import journal.PruneResult;

public final class MarkStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public Operation operation;
    public long timestamp;
    public PruneResult pruneResult;

    public MarkStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.handleCleanupState(null, this);
    }
}
