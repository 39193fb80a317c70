/*
 * Wraps one address string in a value type with structural equality.
 */
package app.mms2

internal data class Address(val value: String)
