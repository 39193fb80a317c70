package app.draft

/** Why the carrier policy of a subscription could not be read from the platform's carrier config. */
sealed interface CarrierPolicyError

/** The same reason under the name PolicyUnavailable and app.mms.CarrierPolicyUnavailable give it. */
typealias CarrierPolicy = CarrierPolicyError
