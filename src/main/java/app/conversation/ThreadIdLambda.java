/*
 * Suspend lambda that calls ThreadRepository.lookupThread with the captured id; create copies the
 * repository and id into a new instance, and invoke starts it once with Unit as the starting
 * result.
 */
package app.conversation;

public final class ThreadIdLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final ThreadRepository this$0;
    public final long value;

    public ThreadIdLambda(ThreadRepository threadRepository, long value, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.this$0 = threadRepository;
        this.value = value;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ThreadIdLambda(this.this$0, this.value, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ThreadIdLambda) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume result is rethrown here; otherwise the lookup runs directly without
        // suspending, and its return value becomes the lambda's result.
        kotlin.ResultKt.throwOnFailure(obj);
        return this.this$0.lookupThread(this.value);
    }

}
