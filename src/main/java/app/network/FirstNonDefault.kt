package app.network

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsMet
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first of [errors] that isn't [ConstraintsMet], or [ConstraintsMet] when none is.
 */
internal suspend inline fun FlowCollector<ConstraintsState>.firstNonDefault(vararg errors: ConstraintsState) =
    // @formatter:off
    emit(
        errors.firstOrNull {
            // An empty argument list, or one holding only ConstraintsMet, emits ConstraintsMet.
            it != ConstraintsMet
        } ?: ConstraintsMet
    )
    // @formatter:on
