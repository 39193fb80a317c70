/*
 * A load result that carries a finished draft attachment.
 */
package app.messaging3

import app.mms2.DraftAttachment

data class Ready(val attachment: DraftAttachment) : LoadResult
