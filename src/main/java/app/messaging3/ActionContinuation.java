/*
 * Frame for PartList.perform with two untyped slots plus the resumed value and resultFlags;
 * invokeSuspend re-enters perform with a null first argument and itself.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;

public final class ActionContinuation extends c_2 {

    public Object first;

    public Object second;

    public final PartList owner;

    public ActionContinuation(PartList partList, c_2 continuation) {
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
        return owner.perform(null, this);
    }
}
