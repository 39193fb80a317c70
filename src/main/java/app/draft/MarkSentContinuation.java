/*
 * Keeps the suspended state of OutgoingMmsProcessor.markSent and, when resumed, calls markSent
 * again with null and itself.
 */
package app.draft;

import W4.c_2;

public final class MarkSentContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public MarkSentContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.markSent(null, this);
    }

    public Operation operation;
}
