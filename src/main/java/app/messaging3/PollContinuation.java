/*
 * Frame for PartList.poll holding a LeaseContext; invokeSuspend saves the resumed value, marks the
 * top bit of resultFlags with a compound OR and re-enters poll with three nulls.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;

public final class PollContinuation extends c_2 {

    public LeaseContext target;
    public final PartList owner;

    public PollContinuation(PartList partList, c_2 continuation) {
        super(continuation);
        owner = partList;
    }

    public Object result;
    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return owner.poll(null, null, null, this);
    }
}
