package app.messaging3

/** The provider problems a timeline notice row reports. */
enum class NoticeKind {
    SmsOnly,
    MmsUnusableMetadata,
    MmsReceiptUnusable,
    MmsAuthority,
    MmsData,
    MmsUseImage,
    MmsMissingEnvelopeAddress,
}
