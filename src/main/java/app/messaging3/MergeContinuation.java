/*
 * Frame for PartList.merge, saving a count, timestamp, index, SmsShadow, MessageBatch,
 * MmsDraftMessage and an untyped slot between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.mms2.MmsDraftMessage;
import app.mms2.SmsShadow;
import app.batch.MessageBatch;

public final class MergeContinuation extends c_2 {

    public int count;
    public long timestamp;

    public Object first;

    public int index;
    public SmsShadow item;

    public MessageBatch entry;

    public MmsDraftMessage conversation;
    public final PartList owner;

    public MergeContinuation(PartList partList, c_2 continuation) {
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
        // merge is re-entered with zeros and nulls for all six leading arguments, so this frame is
        // the only argument carrying data.
        return owner.merge(null, null, 0, 0L, 0, null, this);
    }
}
