/*
 * Wraps JpegMetadata as a validation result that only internal code can construct, with equality
 * and hash code following the metadata alone.
 */
package app.composer.image

import mms.staging.JpegMetadata

public class Valid internal constructor(public val dimensions: JpegMetadata) {
  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is Valid -> false
      dimensions != other.dimensions -> false
      else -> true
    }

  override fun hashCode(): Int = dimensions.hashCode()

  override fun toString(): String =
    "Valid" +
      "(" +
      "dimensions=" + dimensions +
      ")"
}
