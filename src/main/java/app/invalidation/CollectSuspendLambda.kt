/*
 * Wraps tracker.refresh as a two-argument suspend lambda. invoke builds a fresh instance bound to
 * the caller's continuation and starts it. invokeSuspend then steps through label and returns
 * COROUTINE_SUSPENDED while refresh is pending, or Unit once it has finished.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.invalidation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class CollectSuspendLambda(
    val tracker: InvalidationTracker,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return CollectSuspendLambda(tracker, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The first argument is ignored. Each call starts a new instance, so every run keeps its
        // own label.
        return (create(p1, p2 as Continuation<*>) as CollectSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.throwOnFailure()
                // Label moves to 1 before refresh is called, so a later resume lands in the branch
                // that only rethrows a failure.
                label = 1
                if (tracker.refresh(this) === suspended) {
                    return suspended
                }
            }
            1 -> result.throwOnFailure()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
