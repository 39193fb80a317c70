package app.messaging3

/** Why a composed message was routed away from sending: DraftState, SmsDraftState, RoutingState, PromotionState, NoRecipient. */
sealed interface RouteDecision
