package app.mms

import app.draft.CarrierPolicy

/** The carrier policy is unavailable ([reason]). */
data class CarrierPolicyUnavailable(val reason: CarrierPolicy) : SubscriptionPolicy
