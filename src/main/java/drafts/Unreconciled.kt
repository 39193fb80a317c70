package drafts

/** A draft's thread recipients that did not validate (DraftValidation.validateRecipients). */
typealias Unreconciled = app.mms2.WriteFailure
