package app.network

import androidx.work.impl.constraints.ConstraintsState as SubscriptionsError
import androidx.work.impl.constraints.ConstraintsState.ConstraintsMet as SimSubscription
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first of [errors] that isn't [SimSubscription], or [SimSubscription] when none is.
 */
internal suspend inline fun FlowCollector<SubscriptionsError>.firstNonDefault(vararg errors: SubscriptionsError) =
    // @formatter:off
    emit(
        errors.firstOrNull {
            // An empty argument list, or one holding only SimSubscription, emits SimSubscription.
            it != SimSubscription
        } ?: SimSubscription
    )
    // @formatter:on
