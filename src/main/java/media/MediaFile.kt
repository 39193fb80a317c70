package media

/** The file picked for a direct MMS: its MIME type and bytes. */
typealias MediaFile = app.mms2.DraftAttachment
