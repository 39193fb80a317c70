package app.mms2

import java.io.IOException

/** A part's bytes passed [MAX_MMS_PART_BINARY_SIZE]. */
class SizeLimitException : IOException("MMS part exceeds its size limit")
