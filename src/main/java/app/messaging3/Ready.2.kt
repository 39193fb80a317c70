/*
 * A file-private adoption outcome that carries an exact MMS text draft write request.
 */
package app.messaging3

import app.mms2.MmsTextDraftExactWriteRequest

private data class Ready(val request: MmsTextDraftExactWriteRequest) : AdoptionOutcome
