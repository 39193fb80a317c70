/*
 * Supplies the current wall-clock time in milliseconds through one shared function instance.
 */
package app.draft

internal class CurrentTimeSource : () -> Long {

    override fun invoke(): Long = System.currentTimeMillis()

    companion object {

        val instance = CurrentTimeSource()
    }
}
