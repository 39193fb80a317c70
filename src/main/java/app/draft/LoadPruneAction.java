/*
 * Runs one journal read or write against a RecoveryStore when invoked as a Function0, and reports
 * storage failures as result objects rather than exceptions. Every case first calls
 * store.loadState(). A FailedState becomes that case's failure type carrying its reason, a
 * SuccessState goes on, and any other RecoveryState throws NoWhenBranchMatchedException. Case 0
 * reads shared preferences and messageDao, case 1 only reads the loaded state, and the default
 * case may commit removals to shared preferences.
 */
package app.draft;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import journal.CorruptionRecord;

/**
 * Journal action picked by caseIndex: 0 loads the stored corruption notice, 1 lists the operations
 * that are not COMPLETE, any other value removes COMPLETE operations older than one day.
 */
public final class LoadPruneAction implements kotlin.jvm.functions.Function0 {

    /**
     * Fixed at construction; it selects the branch that every invoke call on this instance takes.
     */
    public final int caseIndex;
    public final RecoveryStore store;

    public LoadPruneAction(RecoveryStore store, int caseIndex) {
        this.caseIndex = caseIndex;
        this.store = store;
    }

    @Override
    public final Object invoke() {
        switch (caseIndex) {
            case 0: {
                RecoveryState state = store.loadState();
                Object result;
                if (state instanceof FailedState failed) {
                    result = new NoticeLoadFailed(failed.reason);
                } else if (!(state instanceof SuccessState)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                } else {
                    // The preference key only marks that a notice exists; the values come from
                    // messageDao. A key whose record loads as null is reported as a LOAD failure.
                    if (store.prefs.contains("journal_corruption_notice")) {
                        CorruptionRecord record = store.messageDao.loadCorruptionRecord();
                        result = record != null
                                ? new LoadSuccess(new OutgoingMmsJournalCorruptionNotice(
                                record.firstRecordedAtMillis, record.lastRecordedAtMillis, record.totalCount))
                                : new NoticeLoadFailed(new StorageOperation(FailureKind.LOAD));
                    } else {
                        // A missing key means there is no notice, which counts as success with a
                        // null payload rather than as a failure.
                        result = new LoadSuccess(null);
                    }
                }
                return result;
            }
            case 1: {
                RecoveryState state = store.loadState();
                Object result;
                if (state instanceof FailedState failed) {
                    result = new FailedWithReason(failed.reason);
                } else if (!(state instanceof SuccessState)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                } else {
                    SuccessState full = (SuccessState) state;
                    // COMPLETE operations are left out; corruption issues are passed on unchanged.
                    ArrayList pending = new ArrayList();
                    for (Object op : full.operations) {
                        if (((Operation) op).state != DispatchState.COMPLETE) {
                            pending.add(op);
                        }
                    }

                    // sortedWith returns a new list ordered by RecordComparator(0), and pending
                    // stays as it was built.
                    List sorted = kotlin.collections.CollectionsKt.sortedWith(pending, new RecordComparator(0));
                    result = new ReadSuccess(sorted, full.corruptionIssues);
                }
                return result;
            }
            default: {
                RecoveryState state = store.loadState();
                Object result;
                if (state instanceof FailedState failed) {
                    result = new FailureReport(failed.reason);
                } else if (!(state instanceof SuccessState)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                } else {
                    SuccessState full = (SuccessState) state;
                    // 86400000 ms is 24 hours. With the clock at 100,000,000 the threshold is
                    // 13,600,000, and the clock value is read through Number, so any boxed numeric
                    // type works.
                    long threshold = ((Number) store.clock.invoke()).longValue() - 86400000;
                    ArrayList expired = new ArrayList();
                    for (Object op : full.operations) {
                        Operation record = (Operation) op;
                        // The comparison is strict: a COMPLETE operation stamped exactly at the
                        // threshold is kept, while one stamped 1 ms earlier is removed.
                        if (record.state == DispatchState.COMPLETE && record.timestamp < threshold) {
                            expired.add(op);
                        }
                    }

                    // Both success outcomes below report this count of corruption issues from the
                    // load, alongside the number removed.
                    int corruptionCount = full.corruptionIssues.size();
                    // When nothing has expired, the preferences are neither edited nor committed.
                    if (expired.isEmpty()) {
                        result = new PruneSuccess(0, corruptionCount);
                    } else {
                        SharedPreferences.Editor editor = store.prefs.edit();
                        for (Object op : expired) {
                            Operation record = (Operation) op;
                            // Each removal uses the key produced by
                            // RecoveryStore.keyFor(record.key), not record.key itself.
                            editor.remove(RecoveryStore.keyFor(record.key));
                        }

                        // SharedPreferences.commit writes synchronously and returns a boolean. A
                        // false result turns the whole batch into a PRUNE failure report with no
                        // counts.
                        result = editor.commit()
                                ? new PruneSuccess(expired.size(), corruptionCount)
                                : new FailureReport(new StorageOperation(FailureKind.PRUNE));
                    }
                }
                return result;
            }
        }
    }
}
