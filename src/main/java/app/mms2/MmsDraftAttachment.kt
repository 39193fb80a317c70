package app.mms2

/** A draft attachment under the name the promotion side gives it. */
typealias MmsDraftAttachment = DraftAttachment
