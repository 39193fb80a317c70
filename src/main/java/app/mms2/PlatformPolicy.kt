package app.mms2

/** What the platform's MMS provider offers: per-message addr URIs (API 30) and sub_id on addr rows (API 34). */
data class PlatformPolicy(
    val isApi30: Boolean,
    val isApi34: Boolean,
)
