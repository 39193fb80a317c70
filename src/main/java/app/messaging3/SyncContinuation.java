/*
 * Frame for PartList.sync, saving ThreadRecipients, an AttachmentEntry, a ComposerImageToken and
 * an untyped slot between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.composer.image.ComposerImageToken;
import app.mms2.ThreadRecipients;
import app.batch.AttachmentEntry;

public final class SyncContinuation extends c_2 {

    public ThreadRecipients item;
    public AttachmentEntry entry;

    public Object first;
    public ComposerImageToken request;
    public final PartList owner;
    public SyncContinuation(PartList partList, c_2 continuation) {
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
        // sync gets three nulls and this frame, after result holds the resumed value and
        // resultFlags has its top bit set.
        return owner.sync(null, null, null, this);
    }
}
