/*
 * Provides the current wall-clock time in milliseconds as a function.
 */
package app.composer.image

internal val systemClock: () -> Long = System::currentTimeMillis
