package text

import app.composer.image.ComposerImageToken

/** Reading the composer's text (ConversationActivity.onSendResult). */
object ComposerText {
    private val TOKEN = Regex("(?<![0-9a-zA-Z])[0-9a-f]{32}(?![0-9a-zA-Z])")

    /**
     * The composer image token that [text] holds, or null. A token's only textual form is its
     * value, 32 lowercase hex characters (ComposerImageToken; the same string the activity saves
     * as "conversation.composer_image_token"), standing apart from other letters and digits; the
     * first such run is the token.
     */
    fun findImageToken(text: CharSequence): ComposerImageToken? =
        TOKEN.find(text)?.let { ComposerImageToken(it.value) }
}
