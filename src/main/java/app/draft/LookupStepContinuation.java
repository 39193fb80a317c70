/*
 * invokeSuspend puts the result in resumeValue, sets the sign bit of resumeState and re-enters
 * owner.lookupStagedPdu(null, this); messageId is a plain String slot.
 */
package app.draft;

public final class LookupStepContinuation extends W4.c_2 {

    public final OutgoingMmsProcessor owner;
    public Object resumeValue;
    public int resumeState;
    public String messageId;

    public LookupStepContinuation(OutgoingMmsProcessor owner, W4.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        return owner.lookupStagedPdu(null, this);
    }
}
