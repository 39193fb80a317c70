package app.messaging3

/** The state of one MMS attempt, as an [MmsWorkflowSnapshot] holds them by key. */
interface MmsAttemptState
