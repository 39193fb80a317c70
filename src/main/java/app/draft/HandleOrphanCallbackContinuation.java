/*
 * Keeps the suspended state of OutgoingMmsProcessor.handleOrphanCallback and, when resumed,
 * re-enters it with one null argument and itself.
 */
package app.draft;

import W4.c_2;

public final class HandleOrphanCallbackContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public HandleOrphanCallbackContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.handleOrphanCallback(null, this);
    }

    /**
     * operation and entry hold values the resumed method needs again.
     */
    public Operation operation;
    public SyncEntry entry;
}
