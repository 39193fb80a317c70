/*
 * Ties SMS classification monitoring to the fragment's view lifecycle: each time the view reaches
 * STARTED a new SmsClassificationRunner starts collecting, and it is cancelled when the view drops
 * below STARTED.
 */
package app.ai

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope

class LifecycleWatcher(
    private val owner: HomeFragment,
    private val workManager: WorkManager
) {

    suspend fun run() {

        val lifecycle = owner.viewLifecycleOwner.lifecycle
        val block: suspend CoroutineScope.() -> Unit = { SmsClassificationRunner(owner, workManager).run() }
        // repeatOnLifecycle suspends until the view lifecycle is destroyed, so run() does not
        // return while the view exists.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED, block)
    }
}
