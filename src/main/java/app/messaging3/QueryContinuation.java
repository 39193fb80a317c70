/*
 * Frame for PartList.query with the same saved fields as NotifyContinuation: a ComposerImageToken,
 * an address, an AttachmentEntry and two untyped slots.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.composer.image.ComposerImageToken;
import app.batch.AttachmentEntry;

public final class QueryContinuation extends c_2 {

    public ComposerImageToken request;

    public Object first;
    public String address;

    public AttachmentEntry entry;

    public Object second;

    public final PartList owner;
    public QueryContinuation(PartList partList, c_2 continuation) {
        super(continuation);

        owner = partList;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        // result and the flag are both set before query is re-entered with four nulls and this
        // frame.
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        return owner.query(null, null, null, null, this);
    }
}
