package app.messaging2

/**
 * A group of unrelated pieces chosen by [kind]: with three views it is a view binding (kind 4: the
 * account content; 5: the diagnostics content; 6: the diagnostics unlock form; 7: the settings
 * rows).
 */
class MessageHandler(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
)
