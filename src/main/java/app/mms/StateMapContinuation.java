/*
 * Resumption frame for IncomingMmsRepository.loadStatuses, built on Kotlin's ContinuationImpl and
 * bound to one repository. invokeSuspend keeps its argument in result, sets label's sign bit and
 * calls loadStatuses with null and this frame. The entries and seen fields are typed as an
 * insertion-ordered map and an insertion-ordered set.
 */
package app.mms;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class StateMapContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LinkedHashMap entries;
    public int label;
    public LinkedHashSet seen;
    public Object result;
    public final IncomingMmsRepository store;

    public StateMapContinuation(IncomingMmsRepository incomingMmsRepository, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.store = incomingMmsRepository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.store.loadStatuses(null, this);
    }
}
