/*
 * Marker type for outcomes. FailedOutcome is one implementation; it declares no methods.
 */
package app.messaging3;

public interface Outcome {
}
