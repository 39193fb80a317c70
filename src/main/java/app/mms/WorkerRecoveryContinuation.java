/*
 * Resumption frame for IncomingMmsRecoveryWorker.recoverMessage, built on Kotlin's
 * ContinuationImpl and bound to one worker. invokeSuspend stores its argument in result, sets the
 * sign bit of label and calls recoverMessage with null and this frame.
 */
package app.mms;

import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker;

public final class WorkerRecoveryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final IncomingMmsRecoveryWorker worker;
    public int label;
    public String messageId;
    public Object result;

    public WorkerRecoveryContinuation(IncomingMmsRecoveryWorker worker, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.worker.recoverMessage(null, this);
    }
}
