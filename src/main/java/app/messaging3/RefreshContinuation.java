/*
 * Frame for PartList.refresh with no saved locals; invokeSuspend stores the resumed value, sets
 * the top bit of resultFlags and re-enters refresh with only this frame.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;

public final class RefreshContinuation extends c_2 {
    public final PartList owner;
    public RefreshContinuation(PartList partList, c_2 continuation) {
        super(continuation);

        owner = partList;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        return owner.refresh(this);
    }
}
