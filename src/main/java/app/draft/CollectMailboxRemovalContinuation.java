/*
 * Keeps the suspended state of OutgoingMmsProcessor.collectMailboxRemoval and, when resumed, calls
 * it again with nulls and itself.
 */
package app.draft;

import W4.c_2;
import java.util.List;

public final class CollectMailboxRemovalContinuation extends c_2 {
    public Object result;
    public int label;
    public final OutgoingMmsProcessor store;

    public CollectMailboxRemovalContinuation(OutgoingMmsProcessor processor, final c_2 completion) {
        super(completion);
        store = processor;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        result = o;
        label |= Integer.MIN_VALUE;
        return this.store.collectMailboxRemoval(null, null, this);
    }

    /**
     * Raw List field held across suspensions; its element type is not fixed here.
     */
    public List list;
}
