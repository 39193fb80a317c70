/*
 * invokeSuspend stores the result in resumeValue, sets the sign bit of resumeState and calls the
 * static OutgoingMmsRecoveryWorker.runRecovery with the worker, four nulls and this object. The
 * remaining fields, from messageDao to lastRunTime, are plain mutable slots with no logic in this
 * file.
 */
package app.draft;

import android.content.SharedPreferences;

import recovery.RecoveryContext;

import records.RetryPolicy;

import journal.MessageEntity;

import com.lannerix.jennamessages.mms.outgoing.OutgoingMmsRecoveryWorker;

import java.util.Iterator;
import java.util.Map;

public final class RecoveryWorkerContinuation extends W4.c_2 {

    public final OutgoingMmsRecoveryWorker worker;
    public Object resumeValue;
    public int resumeState;
    public DeliveryIssueRepository messageDao;
    public RecoveryStore store;
    /**
     * cutoffTime and lastRunTime are boxed Long values and may be null, unlike the primitive
     * elapsedMillis, which starts at 0.
     */
    public Long cutoffTime;
    public SharedPreferences prefs;
    public Map pendingByKey;
    public long elapsedMillis;
    public MessageEntity messageEntity;
    public Iterator iterator;
    public RecoveryContext context;
    public RetryPolicy retryPolicy;
    public Long lastRunTime;

    public RecoveryWorkerContinuation(OutgoingMmsRecoveryWorker worker, W4.c_2 continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        resumeState |= Integer.MIN_VALUE;
        // Only the worker and this object are passed; all four middle arguments are null.
        return OutgoingMmsRecoveryWorker.runRecovery(worker, null, null, null, null, this);
    }
}
