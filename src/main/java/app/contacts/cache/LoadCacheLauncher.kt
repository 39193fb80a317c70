/*
 * Runs the cache's initial locked load, logging ordinary failures while rethrowing cancellation so
 * the launching coroutine ends as cancelled.
 */
package app.contacts.cache

import android.util.Log
import java.util.concurrent.CancellationException

private const val TAG = "ContactMetadataCache"

internal class LoadCacheLauncher(private val cache: ContactMetadataCache) {
    suspend operator fun invoke() {
        try {
            cache.refreshWithLock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Contact metadata cache could not be initialized", e)
        }
    }
}
