package app.conversation;

import l4.u0;

/**
 * Two-argument suspend lambda returning lookupThread(value); create copies the captured repository
 * and id into a fresh instance.
 */
public final class ThreadIdLambda extends W4.i implements f5.p_2 {
    public final ThreadRepository this$0;
    public final long value;

    public ThreadIdLambda(ThreadRepository threadRepository, long value, U4.d_2 completion) {
        super(2, completion);
        this.this$0 = threadRepository;
        this.value = value;
    }

    @Override
    public final U4.d_2 create(Object obj, U4.d_2 completion) {
        return new ThreadIdLambda(this.this$0, this.value, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invoke builds a new instance, so runs never share state.
        return ((ThreadIdLambda) create((q5.D_2) obj, (U4.d_2) obj2)).invokeSuspend(Q4.y_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        V4.a_2 coroutine_suspend = V4.a_2.COROUTINE_SUSPENDED;
        u0.y0(obj);
        return this.this$0.lookupThread(this.value);
    }

}
