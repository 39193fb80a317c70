package app.mms

/**
 * The route wapMmscCheck gives: the content location, or null when the carrier disables WAP MMSC
 * notification.
 */
data class StageRevision(val contentLocation: String?)
