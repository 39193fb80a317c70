/*
 * A BlockState case that carries a single DispatchRecord operation.
 */
package app.messaging3

import app.draft.DispatchRecord

data class OperationOwned(
    val operation: DispatchRecord
) : BlockState
