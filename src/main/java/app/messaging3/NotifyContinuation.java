/*
 * Frame for PartList.notifyRecipient, saving a ComposerImageToken, an address, an AttachmentEntry
 * and two untyped slots between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.composer.image.ComposerImageToken;
import app.batch.AttachmentEntry;

public final class NotifyContinuation extends c_2 {

    public ComposerImageToken request;

    public Object first;
    public String address;

    public Object second;

    public AttachmentEntry entry;

    public final PartList owner;
    public NotifyContinuation(PartList partList, c_2 continuation) {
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
        // All four leading arguments are null, leaving this frame as the only argument with data
        // when notifyRecipient is re-entered after the top bit is set.
        return owner.notifyRecipient(null, null, null, null, this);
    }
}
