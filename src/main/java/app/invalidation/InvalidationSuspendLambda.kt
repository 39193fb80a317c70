/*
 * Wraps tracker.implementation.syncTriggers as a two-argument suspend lambda. invoke creates a new
 * instance tied to the caller's continuation and runs it. invokeSuspend uses label to return
 * COROUTINE_SUSPENDED while the sync is pending, then Unit when it completes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.invalidation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class InvalidationSuspendLambda(
    val tracker: InvalidationTracker,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return InvalidationSuspendLambda(tracker, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The first argument is dropped. A fresh instance per call keeps each run's label
        // separate.
        return (create(p1, p2 as Continuation<*>) as InvalidationSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.throwOnFailure()
                // Setting label first means a resume after suspension goes to the branch that only
                // rethrows a failure.
                label = 1
                if (tracker.implementation.syncTriggers(this) === suspended) {
                    return suspended
                }
            }
            1 -> result.throwOnFailure()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
