package app.mms

/** Whether an incoming MMS is downloaded on arrival or when the user asks. */
enum class DownloadMode {
    AUTO,
    MANUAL,
}
