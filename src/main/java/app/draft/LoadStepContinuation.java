/*
 * invokeSuspend stores the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.resolveByTransactionId(null, this), so the method receives this object with both fields
 * updated.
 */
package app.draft;

public final class LoadStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public Object captured;
    public z5.a_2 action;

    public LoadStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.resolveByTransactionId(null, this);
    }
}
