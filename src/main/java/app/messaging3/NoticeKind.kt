package app.messaging3

import com.lannerix.jennamessages.R

/** The provider problems a timeline notice row reports, with the text the row shows. */
enum class NoticeKind(val messageRes: Int) {
    SmsOnly(R.string.notice_sms_only),
    MmsUnusableMetadata(R.string.notice_mms_unusable_metadata),
    MmsReceiptUnusable(R.string.notice_mms_receipt_unusable),
    MmsAuthority(R.string.notice_mms_authority),
    MmsData(R.string.notice_mms_data),
    MmsUseImage(R.string.notice_mms_use_image),
    MmsMissingEnvelopeAddress(R.string.notice_mms_missing_envelope_address),
}
