package app.mms2

/** A part row of an MMS text draft as read for promotion: its sub_id (null where the provider keeps none). */
data class TextDraftPartRow(
    val subscriptionIdValue: Int?,
)
