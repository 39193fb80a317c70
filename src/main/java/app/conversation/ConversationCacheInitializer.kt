/*
 * Runs one reconcile of the owning cache, logging any failure but rethrowing CancellationException
 * so cancellation still propagates to the caller.
 */
package app.conversation

import android.util.Log
import java.util.concurrent.CancellationException

internal class ConversationCacheInitializer(private val owner: ConversationListCache2) {
    suspend fun initialize() {
        try { owner.runReconcile() }
        catch (cancellation: CancellationException) { throw cancellation }
        catch (exception: Exception) { Log.e("ConversationListCache", "Conversation list cache could not be initialized", exception) }
    }
}
