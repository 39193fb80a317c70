package app.mms2

/**
 * What the platform's MMS provider offers, fixed once per repository: [platformUris] from API 30
 * (Telephony.Mms.Addr.getAddrUriForMessage and the part URIs), [subscriptionColumns] from API 34
 * (a sub_id column on the draft's rows, which must stay -1 on a draft).
 */
class MmsCapabilities(
    val platformUris: Boolean,
    val subscriptionColumns: Boolean,
) {
    /** The promotion side's name for [subscriptionColumns]. */
    val supportsSubscriptionId: Boolean get() = subscriptionColumns
}
