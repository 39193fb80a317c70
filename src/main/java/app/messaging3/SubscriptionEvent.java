/*
 * Marker interface with no members; it declares nothing to implement.
 */
package app.messaging3;

public interface SubscriptionEvent {}
