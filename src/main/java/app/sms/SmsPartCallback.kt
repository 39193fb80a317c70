package app.sms

/**
 * One SMS-sent callback report for one part of a dispatch.
 *
 * @property partIndex Part number this callback reports on.
 * @property totalParts Total part count of the dispatch.
 * @property succeeded Whether this part was reported as sent.
 * @property resultCode Raw result code delivered with the callback.
 * @property radioErrorCode Error code carried by the callback, when present.
 */
data class SmsPartCallback(
    val partIndex: Int,
    val totalParts: Int,
    val succeeded: Boolean,
    val resultCode: Int,
    val radioErrorCode: Int?,
)
