/*
 * Keeps a file-private reference to the MmsPartMetadata sequence property.
 */
package app.mms2

private val SourceSequenceProperty = MmsPartMetadata::sequence
