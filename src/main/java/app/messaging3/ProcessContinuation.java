/*
 * Frame for PartList.process, saving a MessageBatch, an int state, a thread id, an AttachmentEntry
 * and three untyped slots between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.batch.AttachmentEntry;
import app.batch.MessageBatch;

public final class ProcessContinuation extends c_2 {

    public MessageBatch batch;

    public Object first;
    public int state;
    public long threadId;

    public Object second;

    public Object third;
    public AttachmentEntry entry;

    public final PartList owner;
    public ProcessContinuation(PartList partList, c_2 continuation) {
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
        // process takes three nulls, 0 and 0L before this frame, so the saved state and threadId
        // travel only through the frame.
        return owner.process(null, null, null, 0, 0L, this);
    }
}
