/*
 * Resume frame that keeps the owning ThreadRepository so resuming can re-enter resolveContacts.
 */
package app.conversation;

import java.util.LinkedHashMap;

/**
 * Suspend frame for ThreadRepository.resolveContacts; list survives suspension and message holds
 * the resumed result.
 */
public final class LoadRowsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LinkedHashMap list;
    public final ThreadRepository this$0;
    public Object message;
    public int value;

    public LoadRowsContinuation(ThreadRepository threadRepository, kotlin.coroutines.Continuation<Object> completion) {
        super(completion);
        this.this$0 = threadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.message = obj;
        this.value |= Integer.MIN_VALUE;
        // On resume resolveContacts gets null as its first argument and this frame as its
        // continuation, with the result in message and the sign bit set in value.
        return this.this$0.resolveContacts(null, this);
    }
}
