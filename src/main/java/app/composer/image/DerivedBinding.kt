/*
 * Wraps a LeaseTargetBinding as a BindingResolution case, with equality and hash code taken from
 * the binding alone, so two wrappers of equal bindings compare equal.
 */
package app.composer.image

internal class DerivedBinding(public val binding: LeaseTargetBinding) : BindingResolution {
  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is DerivedBinding -> false
      binding != other.binding -> false
      else -> true
    }

  override fun hashCode(): Int = binding.hashCode()

  override fun toString(): String =
    "Derived" +
      "(" +
      "binding=" + binding +
      ")"
}
