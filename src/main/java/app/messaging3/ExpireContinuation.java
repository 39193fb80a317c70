/*
 * Frame for PartList.expire holding one MmsTextDraftExactWriteRequest across suspensions;
 * invokeSuspend records the resumed value, sets the top bit of resultFlags with a compound OR, and
 * re-enters expire with null and itself.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.mms2.MmsTextDraftExactWriteRequest;

public final class ExpireContinuation extends c_2 {

    public MmsTextDraftExactWriteRequest session;
    public final PartList owner;

    public ExpireContinuation(PartList partList, c_2 continuation) {
        super(continuation);
        owner = partList;
    }

    public Object result;
    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return owner.expire(null, this);
    }
}
