package chat

/** The attachment a load is restoring into the composer (its target, size and pixel size). */
typealias AttachmentRequest = app.messaging3.ConversationItem

/** An attachment request backed by a staged composer image. */
internal typealias ImageAttachmentRequest = app.messaging3.Staged
