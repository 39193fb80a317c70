package app.mms

/** What preparing an incoming MMS protocol response came to, when it did not go ahead. */
sealed interface PreparationOutcome
