/*
 * Decodes hand-built PDUs with MmsUtils.decodePdu and checks several cases: a notification's
 * headers, a retrieved message with a text and an image part, part ordering with transfer
 * decoding, and the failures for empty, truncated, duplicated, incomplete and oversized input.
 * Successful results are cast down to the expected PDU type, so a wrong type fails the test with a
 * cast error.
 */
package app.mms4

import app.mms3.DecodeFailure
import app.mms3.DecodeSuccess
import app.mms3.EmptyPduFailure
import app.mms3.LimitKind
import app.mms3.MalformedPdu
import app.mms3.ResourceLimitExceeded
import java.util.Vector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PduDecodingTest {
    /**
     * This is the shared head: the valid notification below appends its expiry and content
     * location, and the failure cases reuse the head without them.
     */
    private val notificationHead = arrayOf(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, *pduFrom, 0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00)
    private val notification = pdu(*notificationHead, 0x88, 0x04, 0x81, 0x02, 0x0E, 0x10, 0x83, "http://127.0.0.1/mms/1")

    private fun decoded(bytes: ByteArray): BodylessPdu = (MmsUtils.decodePdu(bytes, true) as DecodeSuccess<*>).value as BodylessPdu
    private fun failure(bytes: ByteArray) = (MmsUtils.decodePdu(bytes, true) as DecodeFailure).error

    @Test
    fun notificationIndAndRetrieveConfWithAnImagePartDecode() {
        val ind = decoded(notification) as NotificationInd
        assertEquals("http://127.0.0.1/mms/1", String(ind.headers.getByteArrayHeader(0x83)!!))
        assertEquals(4096L, ind.headers.getLongHeader(0x8E))
        assertEquals("+15551234567/TYPE=PLMN", String(ind.headers.getHeaderField(0x89)!!.textBytes()))
        // The relative expiry is made absolute: now + 3600 s.
        assertTrue(ind.headers.getLongHeader(0x88) - System.currentTimeMillis() / 1000 in 3590..3600)

        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val conf = decoded(pdu(
            0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x85, 0x04, 0x5F, 0, 0, 0, *pduFrom, 0x97, "+15550001111/TYPE=PLMN",
            0x96, "Hi", 0x84, 0xA3, 0x02,
            0x0E, 0x05, 0x03, 0x83, 0x81, 0xEA, 0x8E, "text.txt", "hello".toByteArray(),
            0x08, 0x04, 0xA0, 0x8E, "a.png", png,
        )) as MultipartPdu
        // Parts come back as a java.util.Vector, so each element is cast before use.
        val parts = conf.body.parts as Vector<*>
        assertEquals(listOf("text/plain", "image/png"), parts.map { String((it as MmsPart).contentType) })
        assertEquals(106, (parts[0] as MmsPart).headers[0x81])
        assertArrayEquals(png, (parts[1] as MmsPart).data)
        assertEquals(1, conf.headers.getHeaderFields(0x97)!!.size)
    }

    @Test
    fun malformedAndOversizedPdusFailWithTheirReason() {
        assertEquals(EmptyPduFailure, failure(ByteArray(0)))
        // Cutting five bytes off the end removes the NUL that ends the content-location string,
        // which leaves that string without a terminator.
        assertEquals(MalformedPdu("WAP string is truncated"), failure(notification.copyOf(notification.size - 5)))
        // A header may appear once; only the recipient headers repeat.
        assertEquals(MalformedPdu("Duplicate MMS header: 152"), failure(pdu(*notificationHead, 0x98, "T2")))
        // Without expiry and content location the notification lacks mandatory headers.
        assertTrue(failure(pdu(*notificationHead)) is MalformedPdu)
        // There are 129 recipient headers, one more than the 128 allowed; the failure reports the
        // kind, the limit and the count seen.
        val recipients = Array(129) { arrayOf<Any>(0x97, "+1555000$it") }.flatten().toTypedArray()
        assertEquals(ResourceLimitExceeded(LimitKind.RECIPIENT_COUNT, 128, 129), failure(pdu(0x8C, 0x84, *recipients)))
    }

    @Test
    fun theStartPartComesFirstAndTransferEncodingsAreUndone() {
        // The head names "<b>", so that part is moved ahead of "<a>" even though it comes second
        // in the bytes.
        val conf = decoded(pdu(
            0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x85, 0x01, 0x01, 0x84, 0x06, 0xB3, 0x8A, "<b>", 0x02,
            0x06, 0x01, 0x83, 0xC0, "<a>", "x".toByteArray(),
            0x27, 0x04, 0x83, 0xC0, "<b>", "Content-Transfer-Encoding", "base64", "aGk=".toByteArray(),
        )) as MultipartPdu
        val parts = (conf.body.parts as Vector<*>).map { it as MmsPart }
        assertEquals(listOf("<b>", "<a>"), parts.map { String(it.contentId) })
        // The base64 body of "<b>" is returned decoded, as its Content-Transfer-Encoding header
        // asks.
        assertEquals("hi", String(parts[0].data))
    }
}
