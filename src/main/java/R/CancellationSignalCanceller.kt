/*
 * Function over a throwable that cancels the held CancellationSignal; both branches cancel and the
 * throwable is ignored.
 */
package R

import android.os.CancellationSignal

class CancellationSignalCanceller(
    val signal: CancellationSignal,
    val kind: Int,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        when (kind) {
            0 -> signal.cancel()
            else -> signal.cancel()
        }
    }
}
