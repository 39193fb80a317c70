package app.mms

/**
 * Why an incoming MMS request was refused: AccessNotReady (AccessNotReady2) or InvalidIdentity
 * (InvalidIdentity2).
 */
sealed interface AccessResult
