/*
 * Wraps draft key text; toString returns a fixed placeholder instead of the text.
 */
package app.mms2

@JvmInline
public value class DraftKey(public val text: String) {
    override fun toString(): String = "MmsTextDraftWriteTransaction(<redacted>)"
}
