package app.mms

/** What IncomingMmsScheduler.runRecoverySweep reports. */
class RecoverySweepResult
