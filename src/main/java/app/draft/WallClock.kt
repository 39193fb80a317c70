package app.draft

/**
 * Supplies the current wall-clock time in milliseconds through one shared function instance.
 */
internal class WallClock : () -> Long {

    override fun invoke(): Long = System.currentTimeMillis()

    companion object {

        val instance = WallClock()
    }
}
