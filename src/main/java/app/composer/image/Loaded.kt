/*
 * Wraps a CompletionListener record as a ReleaseResult case; equality and hash code delegate to
 * the record, and toString prints it inside Loaded(...).
 */
package app.composer.image

import records.CompletionListener

internal class Loaded(public val record: CompletionListener) : ReleaseResult {
  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is Loaded -> false
      record != other.record -> false
      else -> true
    }

  override fun hashCode(): Int = record.hashCode()

  override fun toString(): String =
    "Loaded" +
      "(" +
      "record=" + record +
      ")"
}
