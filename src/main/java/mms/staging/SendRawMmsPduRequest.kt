package mms.staging

import android.app.PendingIntent
import android.net.Uri

/** Arguments for sending a raw MMS PDU. */
data class SendRawMmsPduRequest(
    val rawPduUri: Uri,
    val subscriptionId: Int,
    val callback: PendingIntent,
    val locationUrl: String?,
    val messageId: Long,
)
