/*
 * Names each resource cap a parse can hit, one constant per cap.
 */
package app.mms3

/** The PduParser resource caps. */
enum class LimitKind {
    INPUT_BYTES,
    METADATA_BYTES,
    RECIPIENT_COUNT,
    PART_COUNT,
    MULTIPART_DEPTH,
    PART_HEADER_BYTES,
    LIVE_ALLOCATION_BYTES,
    AGGREGATE_PART_BYTES,
}
