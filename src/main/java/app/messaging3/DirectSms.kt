/*
 * A ComposerTarget case that names one recipient by a single address string.
 */
package app.messaging3

data class DirectSms(val address: String) : ComposerTarget
