package composer

import app.messaging3.ComposerTarget

/** The composer's target and its text. */
data class ComposerState(val target: ComposerTarget?, val text: String)
