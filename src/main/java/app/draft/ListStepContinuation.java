/*
 * invokeSuspend saves the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.loadStagedRecord(null, this), passing this object back in.
 */
package app.draft;

import journal.PruneResult;

import java.util.List;

public final class ListStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public List records;
    public PruneResult pruneResult;

    public ListStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.loadStagedRecord(null, this);
    }
}
