package mms.staging;

/**
 * Implemented by KnownSubscription and SubscriptionConflict. It declares no members.
 */
public interface SubscriptionResult {
}
