package app.messaging3

/** The outcome of saving or adopting the composer image of a group MMS draft. */
interface IntentState
