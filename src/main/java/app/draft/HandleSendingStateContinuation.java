/*
 * Keeps the suspended state of OutgoingMmsProcessor.handleSendingState; on resume it stores the
 * value and calls that method again with null and itself.
 */
package app.draft;

import W4.c_2;

public final class HandleSendingStateContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public HandleSendingStateContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.handleSendingState(null, this);
    }

    public Operation operation;
}
