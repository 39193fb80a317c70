/*
 * Keeps the suspended state of OutgoingMmsProcessor.handleCallbackRegistration; on resume it
 * stores the value, sets the sign bit of label and calls the method again with null and itself.
 */
package app.draft;

import W4.c_2;

public final class HandleCallbackRegistrationContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public HandleCallbackRegistrationContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.handleCallbackRegistration(null, this);
    }

    public Operation operation;
}
