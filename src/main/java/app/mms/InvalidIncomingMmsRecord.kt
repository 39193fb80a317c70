/*
 * Pairs the name of an invalid record field with a text detail.
 */
package app.mms

internal data class InvalidIncomingMmsRecord(val field: String, val detail: String)
