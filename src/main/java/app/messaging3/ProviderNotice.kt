/*
 * A thread row for a provider notice. Its key is "<transport>:notice:<kind>", lowercased with
 * Locale.ROOT, so SmsOnly gives "sms:notice:smsonly".
 */
package app.messaging3

import java.util.Locale

data class ProviderNotice(
    val kind: NoticeKind,
) : ThreadRow {
    /**
     * The when has no else branch, so it must name every kind; all kinds other than SmsOnly map to
     * MMS.
     */
    override val key =
        "${
            when (kind) {
                NoticeKind.SmsOnly -> Transport.SMS
                NoticeKind.MmsUnusableMetadata,
                NoticeKind.MmsReceiptUnusable,
                NoticeKind.MmsAuthority,
                NoticeKind.MmsData,
                NoticeKind.MmsUseImage,
                NoticeKind.MmsMissingEnvelopeAddress,
                -> Transport.MMS
            }.name.lowercase(Locale.ROOT)
        }:notice:${kind.name.lowercase(Locale.ROOT)}"
}
