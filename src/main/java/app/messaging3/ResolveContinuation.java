/*
 * Frame for PartList.resolve, saving two MessageBatch values and two untyped slots between
 * suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.batch.MessageBatch;

public final class ResolveContinuation extends c_2 {

    public Object second;

    public MessageBatch secondBatch;
    public final PartList owner;

    public Object first;
    public MessageBatch firstBatch;

    public ResolveContinuation(PartList partList, c_2 continuation) {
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
        // resolve is re-entered with two nulls and this frame after result is stored and the top
        // bit of resultFlags is set.
        return owner.resolve(null, null, this);
    }
}
