/*
 * Keeps another file-private reference to the MmsPartMetadata id property.
 */
package app.mms2

private val SourceIdPropertyAlt = MmsPartMetadata::id
