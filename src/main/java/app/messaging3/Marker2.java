/*
 * Declares no members. FailedCause implements it, so it serves only as a type.
 */
package app.messaging3;

public interface Marker2 {
}
