/*
 * Frame for PartList.update saving an AttachmentEntry and an untyped slot; invokeSuspend stores
 * the resumed value, sets the top bit of resultFlags, and re-enters update with null and itself.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.batch.AttachmentEntry;

public final class UpdateContinuation extends c_2 {

    public Object first;
    public AttachmentEntry entry;

    public final PartList owner;

    public UpdateContinuation(PartList partList, c_2 continuation) {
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
        return owner.update(null, this);
    }
}
