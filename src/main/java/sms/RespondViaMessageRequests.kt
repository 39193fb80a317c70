package sms

/** Why a respond-via-message intent was refused; ValidRequest is the accepted case. */
object NullIntent

object WrongAction

object MissingRecipient

object MultipleRecipients

object MissingBody

object InvalidSubscriptionId

object SmsSchemes {
    /** The URI schemes a respond-via-message intent may name its recipient with. */
    val supported = setOf("sms", "smsto", "mms", "mmsto")
}
