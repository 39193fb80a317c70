package app.mms

/** Why an incoming MMS download failed (LocalFailure, PlatformFailure2). */
interface DownloadFailure
