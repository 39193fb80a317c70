package app.messaging3

/**
 * Where reconciling the composer image with its lease left it: awaiting the send with a store
 * state (AwaitingIntent), retained, awaiting the blob, removed or failed.
 */
interface IntentState
