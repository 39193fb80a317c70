package mms.staging;

/**
 * Event type. It declares no members.
 */
public interface StoreEvent {
}
