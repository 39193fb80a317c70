/*
 * Resumption frame for IncomingMmsRecoveryWorker.runRecovery, bound to one worker when it is
 * built. invokeSuspend stores its argument in result, sets the sign bit of label and calls
 * runRecovery with this frame alone. Apart from the worker, the public fields of this frame are
 * the only state that call is handed.
 */
package app.mms;

import android.content.SharedPreferences;

import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker;

import java.util.Iterator;

import provider.MessageCursor;
import app.mms2.MmsDownloadCandidate;

public final class RecoveryRunContinuation extends W4.c_2 {
    public AcceptResult candidate;
    public MessageCursor cursor;
    public MmsDownloadCandidate downloadCandidate;
    public Object entries;
    public int index;
    public Iterator iterator;
    public MessageViewHolder journal;
    public Long lastTimestamp;
    public Object key;
    public int label;
    public boolean pruned;
    public SharedPreferences preferences;
    public Object value;
    public Object result;
    public IncomingMmsRepository store;
    public Long timestamp;
    public final IncomingMmsRecoveryWorker worker;

    public RecoveryRunContinuation(IncomingMmsRecoveryWorker incomingMmsRecoveryWorker, W4.c_2 completion) {
        super(completion);
        // worker is final, so every resume call goes to the same instance.
        this.worker = incomingMmsRecoveryWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.worker.runRecovery(this);
    }
}
