/*
 * Frame for PartList.fetch, keeping ThreadRecipients, an address, a thread id and a list between
 * suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.mms2.ThreadRecipients;
import java.util.List;

public final class FetchContinuation extends c_2 {

    public ThreadRecipients item;

    public String address;

    public long threadId;

    public final PartList owner;

    public List items;

    public FetchContinuation(PartList partList, c_2 continuation) {
        super(continuation);
        owner = partList;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        // fetch is re-entered with 0L for its long argument and null for the others, so this frame
        // is the only argument carrying data.
        return owner.fetch(null, null, 0L, null, this);
    }
}
