package app.mms

/** Why an incoming MMS protocol response failed (LocalMessageFailure). */
interface OperationStage
