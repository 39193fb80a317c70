/*
 * A StopOutcome variant that wraps a DraftResult, compared by value through data-class equality.
 */
package app.draft

import app.sms.DraftResult

internal data class Stop(val result: DraftResult) : StopOutcome
