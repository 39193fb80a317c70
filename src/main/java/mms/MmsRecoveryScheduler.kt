package mms

/** The screen's other name for the outgoing MMS recovery scheduler. */
typealias MmsRecoveryScheduler = recovery.RecoveryScheduler
