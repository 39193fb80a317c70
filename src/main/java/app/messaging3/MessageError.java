/*
 * Marker type shared by Failure and OwnershipBlocked, with no methods.
 */
package app.messaging3;

public interface MessageError {
}
