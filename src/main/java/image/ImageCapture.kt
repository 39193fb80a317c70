package image

import android.net.Uri

/** A camera capture whose output goes to [output]. */
data class ImageCapture(val output: Uri)
