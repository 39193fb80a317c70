package app.mms2

/** An address of a retrieved MMS to be written ([PreparedRetrieveWrite.addresses]). */
interface CallerAddress
