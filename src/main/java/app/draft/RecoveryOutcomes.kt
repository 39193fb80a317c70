package app.draft

/** What recovery finds for one operation token. */
internal sealed interface StageStepOutcome

/** The operation is settled (or just was): nothing is left to drive. */
internal data object OperationTerminal : StageStepOutcome

/** No journaled operation has the token. */
internal data object OperationUnknown : StageStepOutcome

/** Submitted to the platform; the submission's outcome is not journaled yet. */
internal data object OperationInFlight : StageStepOutcome

/** Dispatched and within the callback window. */
internal data object OperationAwaitingCallback : StageStepOutcome

/** Its outcome is uncertain: only a full sweep with the mailbox can settle it. */
internal data object OperationNeedsSweep : StageStepOutcome

/** A step before dispatch is to run again. */
internal data class OperationResumable(val request: ResumeRequest) : StageStepOutcome

/** Its retry time has come: the send starts over. */
internal data class OperationRestartable(val request: ResumeRequest) : StageStepOutcome

/** When an operation's work is to run again. */
internal data class ResumeRequest(val delayMillis: Long)
