/*
 * Marker type; CarrierPolicySubscriptionMismatch is one implementer.
 */
package app.mms;

public interface SubscriptionPolicy {
}
