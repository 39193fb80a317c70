/*
 * Preparation outcome wrapping a transport result; its toString prints the name Transport.
 */
package app.mms

import mms.staging.TransportResult

data class Transport2(val result: TransportResult) : PreparationOutcome {
    override fun toString(): String = "Transport(result=$result)"
}
