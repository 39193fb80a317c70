/*
 * Kotlin coroutine continuation for MmsAddressLoader.safeQuery. label records the suspension
 * point. invokeSuspend stores the resumed result, sets the sign bit of label to mark a resumption,
 * and re-enters safeQuery with null arguments and this continuation.
 */
package app.mms.receipts;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public int label;
    public String mmsWapVersion;
    public Object result;
    public final MmsAddressLoader loader;

    public ResumeContinuation(MmsAddressLoader mmsAddressLoader, ContinuationImpl coroutineContextElement) {
        super(coroutineContextElement);
        this.loader = mmsAddressLoader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.loader.safeQuery(null, null, this);
    }
}
