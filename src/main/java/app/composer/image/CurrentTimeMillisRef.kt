/*
 * A () -> Long clock that returns System.currentTimeMillis() on each call.
 */
package app.composer.image

internal object CurrentTimeMillisRef : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
