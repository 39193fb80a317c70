package app.mms2

/**
 * The result of a group MMS draft write: mms.ProviderSuccess or [SendFailure]. Open, because the
 * success stands in the mms package where the screen imports it.
 */
interface ProviderResult
