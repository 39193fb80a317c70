package app.messaging3

/** Why the composer is replaced by a notice; the screen shows one text for it. */
enum class ComposerNotice {
    CONTEXT_UNAVAILABLE,
}
