package app.mms4

import app.mms3.DecodeFailure
import app.mms3.DecodeResult
import app.mms3.DecodeSuccess
import app.mms3.EmptyPduFailure
import app.mms3.MalformedPdu
import app.mms3.MmsConfirmation
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import app.mms3.ResourceLimitExceeded

/**
 * Chosen by [kind]. Kind 0 is the MMS codec: decoding PDUs into DecodeResults.
 */
class MmsUtils(@JvmField val kind: Int) {
    /**
     * What an M-Send.conf confirms. The Transaction-ID (0x98) is required, the Message-ID (0x8B)
     * optional, and the MMS version (0x8D) must be a 1.x version (0x10 to 0x1F); a rule broken
     * throws, which catchCodec reports as malformed.
     */
    fun confirm(pdu: SendConf): MmsConfirmation {
        val headers = pdu.headers
        val transactionId = headers.getByteArrayHeader(0x98) ?: throw InvalidPduException("Transaction-ID is missing")
        val version = headers.getIntHeader(0x8D).takeIf { it in 0x10..0x1F }
            ?: throw InvalidPduException("MMS-Version is missing or unsupported")
        return MmsConfirmation(
            headers.getIntHeader(0x92),
            version,
            headers.getByteArrayHeader(0x8B)?.let(::MmsMessageId),
            MmsTransactionId(transactionId),
        )
    }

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
