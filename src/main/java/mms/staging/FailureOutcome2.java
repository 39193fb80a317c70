package mms.staging;

/**
 * Failure type. It declares no members.
 */
public interface FailureOutcome2 extends MmsSendConfResult {
}
