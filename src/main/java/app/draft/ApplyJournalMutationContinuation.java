/*
 * Keeps the suspended state of OutgoingMmsProcessor.applyJournalMutation and, when resumed, calls
 * that method again with null data arguments and itself as the last argument.
 */
package app.draft;

import W4.c_2;

public final class ApplyJournalMutationContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public ApplyJournalMutationContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        // OR with Integer.MIN_VALUE sets only the sign bit, so the low 31 bits of label stay
        // unchanged.
        label |= Integer.MIN_VALUE;
        return this.store.applyJournalMutation(null, null, this);
    }

    public Operation operation;
}
