/*
 * Resumption frame for IncomingMmsRecoveryWorker.scanCandidates, bound to one worker.
 * invokeSuspend stores its argument in result, sets the sign bit of label and calls scanCandidates
 * with three nulls and this frame. The cursor reader, the entry iterator, the SharedPreferences,
 * the snapshot and the index are carried in this frame from one call to the next.
 */
package app.mms;

import android.content.SharedPreferences;

import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker;

import java.util.Iterator;

import database.CursorReader;
import app.mms2.MmsStore;
import app.mms2.SubscriptionSnapshot;

public final class ScanContinuation extends W4.c_2 {
    public CursorReader cursor;
    public MmsStore journal;
    public int label;
    public Iterator entries;
    public String key;
    public Object result;
    public SharedPreferences preferences;
    public SubscriptionSnapshot snapshot;
    public int index;
    public final IncomingMmsRecoveryWorker worker;

    public ScanContinuation(IncomingMmsRecoveryWorker incomingMmsRecoveryWorker, W4.c_2 completion) {
        super(completion);
        this.worker = incomingMmsRecoveryWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.worker.scanCandidates(null, null, null, this);
    }
}
