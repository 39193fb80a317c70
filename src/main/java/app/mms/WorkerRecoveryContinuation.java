package app.mms;

import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker;

/**
 * Holds values for recoverMessage between resumptions; worker is fixed at construction, messageId
 * starts null.
 */
public final class WorkerRecoveryContinuation extends W4.c_2 {
    public final IncomingMmsRecoveryWorker worker;
    public int label;
    public String messageId;
    public Object result;

    public WorkerRecoveryContinuation(IncomingMmsRecoveryWorker worker, W4.c_2 completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters on the same worker, passing a null first argument.
        return this.worker.recoverMessage(null, this);
    }
}
