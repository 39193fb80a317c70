/*
 * A SubmitOutcomeResult variant that carries an AccessState, with data-class equality over it.
 */
package app.draft

import access.AccessState

internal data class AccessNotReady(val state: AccessState) : SubmitOutcomeResult
