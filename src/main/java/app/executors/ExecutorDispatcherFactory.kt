/*
 * Resolves the Executor registered under one of four qualifier annotations and wraps it as a
 * coroutine dispatcher through CoroutineBridge. The tag fixed at construction picks the qualifier.
 * The companion holds one shared factory per qualifier, so callers use io, default, main or
 * unconfined rather than building their own.
 */
package app.executors

import app.annotations.DefaultExecutorKey
import app.annotations.IoExecutorKey
import app.annotations.MainExecutorKey
import app.annotations.UnconfinedExecutorKey
import app.bridge.CoroutineBridge
import app.conversation.ConversationListBinding
import app.di.ComponentFactory
import app.di.TypeKey
import java.util.concurrent.Executor

/**
 * Provides a coroutine dispatcher backed by the executor registered under the qualifier
 * selected by [tag].
 */
internal class ExecutorDispatcherFactory(
    private val tag: Int
) : ComponentFactory {

    override fun provide(container: ConversationListBinding): Any {
        // Each branch looks up a TypeKey pairing the qualifier with Executor. Any tag other than
        // 0, 1 or 2 falls through to the unconfined executor.
        val identity = when (tag) {
            IO -> {
                val service = container.get(TypeKey(IoExecutorKey::class.java, Executor::class.java))
                CoroutineBridge.asDispatcher(service)
            }
            DEFAULT -> {
                val service = container.get(TypeKey(DefaultExecutorKey::class.java, Executor::class.java))
                CoroutineBridge.asDispatcher(service)
            }
            MAIN -> {
                val service = container.get(TypeKey(MainExecutorKey::class.java, Executor::class.java))
                CoroutineBridge.asDispatcher(service)
            }
            else -> {
                val service = container.get(TypeKey(UnconfinedExecutorKey::class.java, Executor::class.java))
                CoroutineBridge.asDispatcher(service)
            }
        }

        return identity
    }

    companion object {
        private const val IO = 0

        private const val DEFAULT = 1

        private const val MAIN = 2

        val io = ExecutorDispatcherFactory(IO)
        val default = ExecutorDispatcherFactory(DEFAULT)
        val main = ExecutorDispatcherFactory(MAIN)

        /**
         * Being const, this value is fixed at compile time, so declaring it after io, default and
         * main has no effect on them.
         */
        private const val UNCONFINED = 3
        val unconfined = ExecutorDispatcherFactory(UNCONFINED)
    }
}
