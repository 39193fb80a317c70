/*
 * Holds the resume point and saved locals of a suspended MmsDecoder.filterSuspending call; that
 * call reads and writes these fields between suspensions.
 */
package app.draft

import app.coroutine.CoroutineContextElement
import app.coroutine2.Continuation2
import app.mms5.MmsDecoder
import mms.staging.MmsOutgoingTerminalCallback

class ContinuationState(
    completion2: Continuation2<Any>?,
) : CoroutineContextElement(completion2) {
    var label = 0
    var result: Any? = null
    var mapper: Function2<*, *, *>? = null
    var collector: Function2<*, *, *>? = null
    var sourceRef: kotlin.jvm.internal.q_2? = null
    var sinkRef: kotlin.jvm.internal.q_2? = null
    var seenKeys: LinkedHashSet<Any?>? = null
    var iterator: Iterator<*>? = null
    var callback: MmsOutgoingTerminalCallback? = null
    var blockReason: BlockReason? = null
    var resultRef: kotlin.jvm.internal.q_2? = null

    override fun invokeSuspend(result: Any?): Any? =
        with(MmsDecoder) {
            this@ContinuationState.result = result
            // Sets the sign bit of label, leaving its lower bits unchanged, before re-entering
            // filterSuspending with this same object as its last argument.
            label = label or Integer.MIN_VALUE
            filterSuspending(null, null, null, this@ContinuationState)
        }
}
