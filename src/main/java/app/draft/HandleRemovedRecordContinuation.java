/*
 * Keeps the suspended state of OutgoingMmsProcessor.handleRemovedRecord and re-enters it on resume
 * with null and itself.
 */
package app.draft;

import W4.c_2;

public final class HandleRemovedRecordContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public HandleRemovedRecordContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.handleRemovedRecord(null, this);
    }

    public Operation operation;
    /**
     * stage holds a DeliveryStatus read back when the method resumes.
     */
    public DeliveryStatus stage;
}
