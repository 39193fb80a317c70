package app.draft

/** The journal's record of one outgoing MMS dispatch. */
typealias DispatchRecord = Operation
