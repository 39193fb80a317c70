package mms.staging;

/**
 * Decision type. It declares no members.
 */
public interface DecisionState {
}
