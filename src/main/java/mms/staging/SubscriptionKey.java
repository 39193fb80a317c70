package mms.staging;

/**
 * Key type implemented by SubscriptionValue. It declares no members.
 */
public interface SubscriptionKey {
}
