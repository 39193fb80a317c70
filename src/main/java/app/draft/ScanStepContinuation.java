/*
 * invokeSuspend records the result in resumeValue, sets the sign bit of resumeState and calls
 * owner.handleStagedCleanup(null, this); first and second are untyped Object slots.
 */
package app.draft;

public final class ScanStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public Object first;
    public Object second;
    public Operation operation;

    public ScanStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.handleStagedCleanup(null, this);
    }
}
