package conversation

import android.net.Uri
import app.messaging3.ComposerTarget

/** A picked attachment being imported into the composer of [target]. */
data class AttachmentImport(val target: ComposerTarget, val uri: Uri)
