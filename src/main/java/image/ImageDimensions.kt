package image

/** Reads an image's pixel size from its header bytes. */
typealias ImageDimensions = mms.staging.JpegParser

typealias ImageSize = mms.staging.JpegMetadata
