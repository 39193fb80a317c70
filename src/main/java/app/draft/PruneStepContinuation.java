/*
 * invokeSuspend stores the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.handleCallbackState again with this object as its last argument.
 */
package app.draft;

import journal.PruneResult;

public final class PruneStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object captured;
    public int resumeState;
    public PruneResult pruneResult;
    public boolean force;
    public Object resumeValue;

    public PruneStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        // The second argument is always the literal false, whatever the force field holds.
        return owner.handleCallbackState(null, false, this);
    }
}
