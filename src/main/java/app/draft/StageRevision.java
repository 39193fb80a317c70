/*
 * A JournalMutation that also reports its expected revision.
 */
package app.draft;

public interface StageRevision extends JournalMutation {

    long revision();
}
