/*
 * invokeSuspend stores the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.fetchOperation(null, this). That method then receives this object with both fields
 * updated.
 */
package app.draft;

public final class ClaimStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public Operation operation;

    public ClaimStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.fetchOperation(null, this);
    }
}
