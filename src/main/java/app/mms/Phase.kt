package app.mms

/** Where an incoming MMS protocol response failed on this side (LocalMessageFailure). */
enum class Phase {
    PREPARATION,
}
