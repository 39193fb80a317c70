/*
 * Frame for PartList.send, saving two MessageBatch values and an MmsTextDraftExactWriteRequest
 * between suspensions.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.mms2.MmsTextDraftExactWriteRequest;
import app.batch.MessageBatch;

public final class SendContinuation extends c_2 {

    public MessageBatch second;

    public MmsTextDraftExactWriteRequest session;

    public MessageBatch first;
    public final PartList owner;
    public SendContinuation(PartList partList, c_2 continuation) {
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
        // Re-enters send with a null first argument after storing the resumed value and setting
        // the top bit of resultFlags, which keeps its lower bits.
        return owner.send(null, this);
    }
}
