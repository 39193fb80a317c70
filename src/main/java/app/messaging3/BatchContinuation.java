/*
 * Frame for PartList.loadBatch, keeping a thread id, an item list, a MessageBatch, an
 * AttachmentEntry and two untyped slots between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import java.util.List;
import app.batch.AttachmentEntry;
import app.batch.MessageBatch;

public final class BatchContinuation extends c_2 {

    public Object first;
    public long threadId;

    public List items;
    public MessageBatch firstBatch;

    public Object second;

    public AttachmentEntry entry;
    public final PartList owner;

    public BatchContinuation(PartList partList, c_2 continuation) {
        super(continuation);

        owner = partList;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stores the resumed value first, then sets the top bit of resultFlags before loadBatch is
        // re-entered with 0L and nulls.
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        return owner.loadBatch(null, null, 0L, null, this);
    }
}
