/*
 * A quarantine marker whose toString encodes the token for diagnostics.
 */
package mms.staging

data class QuarantinedToken(val token: String) : QuarantineMarker {
    override fun toString(): String = "Quarantined(token=${token.encodeForDiagnostic()})"
}
