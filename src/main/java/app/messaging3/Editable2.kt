/*
 * A BlockState case holding an optional MMS draft and a list of DispatchRecords.
 */
package app.messaging3

import app.draft.DispatchRecord
import app.mms2.MmsDraftMessage

data class Editable2(
    val draft: MmsDraftMessage?,
    val recentOperations: List<DispatchRecord>
) : BlockState
