/*
 * Implements the fold steps used by coroutine contexts as one SuspendFunction, with the tag fixed
 * at construction picking the branch. Each branch casts p1 to its own accumulator type and p2 to a
 * ContextElement, so a tag must be paired with a matching initial value; a mismatch throws
 * ClassCastException. CombinedContext uses NAMESPACE_FOLD for toString and KEEPALIVE_FOLD for
 * plus.
 */
package app.coroutine2

import app.context.CallbackOutcome
import app.context.TokenNamespace
import app.functions.SuspendFunction

/**
 * Fold operations over coroutine context elements, selected by [tag].
 */
internal class ContextFoldOperation(private val tag: Int) : SuspendFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (tag) {
            NAMESPACE_FOLD -> {
                val preceding = p1 as String
                val element = p2 as ContextElement
                // Joins element strings left to right: folding A then B from "" gives "A", then
                // "A, B".
                if (preceding.length == 0) element.toString() else preceding + ", " + element
            }

            // Adds an element to a context, keeping the interceptor as the outermost element
            KEEPALIVE_FOLD -> {
                var preceding = p1 as CoroutineContext
                val element = p2 as ContextElement
                // Dropping the element's key first means a new element replaces an older one with
                // the same key.
                val removed = preceding.minusKey(element.key)
                if (removed === EmptyContext) {
                    element
                } else {
                    val interceptor = removed[InterceptorKey]
                    if (interceptor == null) {
                        CombinedContext(element, removed)
                    } else {
                        val left = removed.minusKey(InterceptorKey)
                        if (left === EmptyContext) {
                            CombinedContext(interceptor, element)
                        } else {
                            CombinedContext(interceptor, CombinedContext(element, left))
                        }
                    }
                }
            }

            CONTEXTS_COMPARED_FOLD -> {
                var preceding = p1 as Boolean
                val element = p2 as ContextElement
                preceding
            }

            ELEMENTS_MINUS_KEY_FOLD, ELEMENTS_PLUS_CONTEXT_FOLD -> {
                val context = p1 as CoroutineContext
                val element = p2 as ContextElement
                context.plus(element)
            }

            SINGLE_ELEMENT_FOLD -> {
                val context = p1 as Int
                val element = p2 as ContextElement
                // Ignores the element and adds one, so folding three elements from 0 gives 3.
                context + 1
            }

            FOLD_TOP_NAMESPACE -> {
                val element = p2 as ContextElement
                // Starting from 0, no namespace leaves 0 and exactly one returns that element. A
                // second one finds the element rather than an Int, reads it as 1 and gives 2, then
                // 3 and so on.
                if (element !is TokenNamespace) p1 else (p1 as? Int ?: 1).let { size ->
                    if (size == 0) element else size + 1
                }
            }

            FOLD_ALL_NAMESPACES -> {
                val context = p1 as TokenNamespace?
                val element = p2 as ContextElement
                // Keeps the first TokenNamespace met in fold order, or null if there is none.
                context ?: element as? TokenNamespace
            }

            else -> {
                // Reached by FOLD_FIRST_NAMESPACE and any unlisted tag. Each TokenNamespace stores
                // itself and its previous value at tokens.index, then advances the index.
                val tokens = p1 as CallbackOutcome
                val element = p2 as ContextElement
                if (element is TokenNamespace) {
                    val previousValue = element.updateThreadContext(tokens.context)
                    tokens.elements[tokens.index] = element
                    tokens.values[tokens.index++] = previousValue
                }
                tokens
            }
        }
    }

    companion object {
        const val KEEPALIVE_FOLD = 1
        const val FOLD_TOP_NAMESPACE = 6

        private const val FOLD_ALL_NAMESPACES = 7
        const val FOLD_FIRST_NAMESPACE = 8
        const val NAMESPACE_FOLD = 0
        private const val CONTEXTS_COMPARED_FOLD = 2
        const val ELEMENTS_MINUS_KEY_FOLD = 3
        const val ELEMENTS_PLUS_CONTEXT_FOLD = 4
        const val SINGLE_ELEMENT_FOLD = 5
    }
}
