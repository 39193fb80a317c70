package app.mms2

/** Something about a stored MMS that its display has to mention. */
interface DisplayIssue
