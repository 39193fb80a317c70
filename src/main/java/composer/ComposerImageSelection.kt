package composer

import android.net.Uri
import app.messaging3.ComposerTarget

/** An image picked for the composer of [target]. */
data class ComposerImageSelection(val target: ComposerTarget, val uri: Uri)
