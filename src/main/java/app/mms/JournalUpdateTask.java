/*
 * Task that either marks a message id as uncertain in the journal's SharedPreferences or removes
 * that mark; which constructor built it decides the action. invoke returns CompletedOperation when
 * the commit succeeds and a FailedOperation labelled "record" or "clear" otherwise. Recording
 * checks the id, runs pruneOld and loadEntries, evicts the oldest entry when at least 256 are held
 * and this id has none, then writes "UNCERTAIN|" plus the clock reading. The eviction and the new
 * mark go into one editor and one commit.
 */
package app.mms;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class JournalUpdateTask implements f5.a_2 {
    /**
     * 0 means record and 1 means clear. The two constructors differ only in argument order, and
     * that order alone sets this value.
     */
    public final int kind;
    public final long id;
    public final MessageViewHolder journal;

    public JournalUpdateTask(long j, MessageViewHolder messageViewHolder) {
        this.kind = 0;
        this.id = j;
        this.journal = messageViewHolder;
    }

    public JournalUpdateTask(MessageViewHolder messageViewHolder, long j) {
        this.kind = 1;
        this.journal = messageViewHolder;
        this.id = j;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                long j = this.id;
                // Ids of zero or below are refused before any storage is read.
                if (j <= 0) {
                    return new FailedOperation("record");
                }
                MessageViewHolder messageViewHolder = this.journal;
                // A null from pruneOld, or from loadEntries below, ends the call with "record"
                // before any editor is opened.
                if (messageViewHolder.pruneOld() == null) {
                    return new FailedOperation("record");
                }
                ArrayList entriesList = messageViewHolder.loadEntries();
                if (entriesList == null) {
                    return new FailedOperation("record");
                }
                SharedPreferences.Editor edit = messageViewHolder.prefs.edit();
                // Eviction starts only at 256 entries or more; with 255 the new key is simply
                // added.
                if (entriesList.size() >= 256) {
                    // Journal is full: evict the oldest entry unless this id already has one.
                    boolean alreadyRecorded = false;
                    int size = entriesList.size();
                    for (int i = 0; i < size; i++) {
                        if (((JournalEntry) entriesList.get(i)).key == j) {
                            alreadyRecorded = true;
                            break;
                        }
                    }
                    if (!alreadyRecorded) {
                        Object obj = null;
                        // Linear scan for the smallest timestamp. Only a strictly smaller value
                        // replaces the running minimum, so on a tie the first entry wins:
                        // timestamps 30, 10, 10 pick the second entry.
                        Iterator it = entriesList.iterator();
                        if (it.hasNext()) {
                            Object next = it.next();
                            if (it.hasNext()) {
                                long j2 = ((JournalEntry) next).timestamp;
                                do {
                                    Object next2 = it.next();
                                    long j3 = ((JournalEntry) next2).timestamp;
                                    if (j2 > j3) {
                                        next = next2;
                                        j2 = j3;
                                    }
                                } while (it.hasNext());
                            }
                            obj = next;
                        }
                        JournalEntry journalEntry = (JournalEntry) obj;
                        if (journalEntry != null) {
                            edit.remove(MessageViewHolder.uncertainMessageKey(journalEntry.key));
                        }
                    }
                }
                // putString on a key that already exists overwrites the earlier mark rather than
                // adding a second entry.
                edit.putString(MessageViewHolder.uncertainMessageKey(j), "UNCERTAIN|" + messageViewHolder.clock.invoke());
                return edit.commit() ? new CompletedOperation(Q4.y_2.a) : new FailedOperation("record");
            default:
                // The clear path removes only this id's key. It runs no id check, prune or entry
                // load, unlike the record path.
                return this.journal.prefs.edit().remove(MessageViewHolder.uncertainMessageKey(this.id)).commit() ? new CompletedOperation(Q4.y_2.a) : new FailedOperation("clear");
        }
    }
}
