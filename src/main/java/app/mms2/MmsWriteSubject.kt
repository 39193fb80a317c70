package app.mms2

/** The subject a provider write stores, with its charset (both null for none). */
data class MmsWriteSubject(
    val text: String?,
    val charsetMibEnum: Int?,
)
