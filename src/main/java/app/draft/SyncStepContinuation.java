/*
 * Has no owner field: invokeSuspend stores the result, sets the sign bit of resumeState and calls
 * the static SyncUtilsKt.loadPersistedMessage with four nulls and this object.
 */
package app.draft;

import sync.SyncUtilsKt;

public final class SyncStepContinuation extends W4.c_2 {

    public Object target;
    public Object resumeValue;
    public int resumeState;
    public Object source;
    public Object collector;
    public f5.l_2 followUp;

    public SyncStepContinuation(U4.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return SyncUtilsKt.loadPersistedMessage(null, null, null, null, this);
    }
}
