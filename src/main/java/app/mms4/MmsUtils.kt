package app.mms4

import app.mms3.DecodeFailure
import app.mms3.DecodeResult
import app.mms3.DecodeSuccess
import app.mms3.EmptyPduFailure
import app.mms3.MalformedPdu
import app.mms3.ResourceLimitExceeded

/**
 * Chosen by [kind]. Kind 0 is the MMS codec: decoding PDUs into DecodeResults.
 */
class MmsUtils(@JvmField val kind: Int) {
    companion object {
        /**
         * An empty PDU fails with EmptyPduFailure; a PDU that PduParser can't turn into a typed PDU
         * (null from parse) fails as malformed.
         */
        @JvmStatic
        fun decodePdu(bytes: ByteArray, strictDisposition: Boolean): DecodeResult {
            if (bytes.isEmpty()) return DecodeFailure(EmptyPduFailure)
            return catchCodec {
                PduParser(bytes, strictDisposition).parse() ?: throw InvalidPduException("MMS PDU lacks mandatory headers")
            }
        }

        /**
         * Runs [block] and wraps its value; a limit becomes ResourceLimitExceeded and any other
         * runtime failure MalformedPdu.
         */
        @JvmStatic
        fun catchCodec(block: () -> Any?): DecodeResult = try {
            DecodeSuccess(block())
        } catch (e: PduLimitException) {
            DecodeFailure(ResourceLimitExceeded(e.kind, e.maximum, e.actual))
        } catch (e: RuntimeException) {
            DecodeFailure(MalformedPdu(e.message ?: e.javaClass.simpleName))
        }
    }
}
