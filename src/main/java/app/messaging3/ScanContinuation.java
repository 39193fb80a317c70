/*
 * Frame for PartList.scan, saving a ComposerTarget, a ComposerImageToken and a GroupMmsLeaseTarget
 * between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.composer.image.ComposerImageToken;

public final class ScanContinuation extends c_2 {


    public ComposerTarget conversation;
    public ComposerImageToken request;

    public final PartList owner;
    public ScanContinuation(PartList partList, c_2 continuation) {
        super(continuation);

        owner = partList;
    }

    public Object result;

    public int resultFlags;

    public GroupMmsLeaseTarget cursor;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        resultFlags = i;
        // scan is called with three nulls and this frame once result is stored and the top bit of
        // resultFlags is set.
        return owner.scan(null, null, null, this);
    }
}
