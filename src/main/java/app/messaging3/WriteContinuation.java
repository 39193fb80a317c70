/*
 * Frame for PartList.write with no saved locals; invokeSuspend stores the resumed value, sets the
 * top bit of resultFlags, and calls write with two nulls and itself.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;

public final class WriteContinuation extends c_2 {

    public final PartList owner;

    public WriteContinuation(PartList partList, c_2 continuation) {
        super(continuation);
        owner = partList;
    }

    public Object result;
    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return owner.write(null, null, this);
    }
}
