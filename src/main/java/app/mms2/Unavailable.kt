/*
 * A probe result with a detail string. Only code inside the module can construct it.
 */
package app.mms2

data class Unavailable internal constructor(
    val detail: String,
) : ProbeResult
