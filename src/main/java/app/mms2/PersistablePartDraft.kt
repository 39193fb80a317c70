package app.mms2

/** A part of a retrieved MMS to be written ([PreparedRetrieveWrite.parts]). */
interface PersistablePartDraft
