/*
 * Unit tests of MMS send-request encoding, checked by round trips. `request` builds an
 * `MmsSendRequest` with transaction id "jm-T1" and the recipients in the first list of its
 * binding. `parsed` encodes the request with `MmsUtils`, decodes the bytes again and casts the
 * result to a `SendRequest`, so a failure at either step throws. One test checks the headers and
 * parts of an image request and a group text request, and the other checks that `PduComposer`
 * refuses a request with no recipients or no parts.
 */
package compose

import app.conversation.ConversationListBinding
import app.mms3.CompositionFailed
import app.mms3.DecodeSuccess
import app.mms3.EncodeFailure
import app.mms3.EncodedBytes
import app.mms3.MmsPart
import app.mms3.MmsSendRequest
import app.mms4.MmsUtils
import app.mms4.SendRequest
import java.util.Vector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PduComposerTest {
    /**
     * Only the first list of the binding is filled, with the recipients. The other five lists are
     * empty.
     */
    private fun request(to: List<String>, parts: List<MmsPart>, subject: String? = null) =
        MmsSendRequest("jm-T1", ConversationListBinding(to, emptyList(), emptyList(), emptyList(), emptyList(), emptyList()), null, parts, subject)

    private fun parsed(request: MmsSendRequest): SendRequest {
        val bytes = (MmsUtils(0).composeSendRequest(request) as EncodedBytes).bytes
        return (MmsUtils.decodePdu(bytes, true) as DecodeSuccess<*>).value as SendRequest
    }

    @Test
    fun anImageToOneRecipientAndATextToAGroupParseBackAsSendReq() {
        // 300 bytes counting 0 to 255 and then wrapping, so any change to the bytes would show.
        val jpeg = ByteArray(300) { it.toByte() }
        val image = parsed(request(listOf("+15550001111"), listOf(MmsPart("image/jpeg", jpeg, "photo.jpg", null, "photo.jpg", "image0"))))
        assertEquals("jm-T1", String(image.headers.getByteArrayHeader(0x98)!!))
        // Phone numbers come back with "/TYPE=PLMN" appended, while the email address at the group
        // check stays as given.
        assertEquals("+15550001111/TYPE=PLMN", String(image.headers.getHeaderFields(0x97)!!.single().textBytes()))
        val imagePart = (image.body.parts as Vector<*>).single() as app.mms4.MmsPart
        assertEquals("image/jpeg", String(imagePart.contentType))
        assertArrayEquals(jpeg, imagePart.data)

        // Three recipients, non-ASCII text with charset 106 and a subject with a non-ASCII symbol.
        val group = parsed(request(
            listOf("+15550001111", "+15550002222", "bob@example.org"),
            listOf(MmsPart("text/plain", "Grüße an alle".toByteArray(), "text_0.txt", 106, "text_0.txt", "text0")),
            subject = "Trip ✈",
        ))
        assertEquals(
            listOf("+15550001111/TYPE=PLMN", "+15550002222/TYPE=PLMN", "bob@example.org"),
            group.headers.getHeaderFields(0x97)!!.map { String(it.textBytes()) },
        )
        // The subject is decoded as UTF-8 to match the non-ASCII character that went in.
        assertEquals("Trip ✈", String(group.headers.getHeaderField(0x96)!!.textBytes(), Charsets.UTF_8))
        val text = (group.body.parts as Vector<*>).single() as app.mms4.MmsPart
        // The part's charset, 106, survives in its headers.
        assertEquals(106, text.headers[0x81])
        assertEquals("Grüße an alle", String(text.data, Charsets.UTF_8))
    }

    @Test
    fun aRequestWithoutRecipientsOrPartsIsNotComposed() {
        val part = MmsPart("text/plain", "x".toByteArray(), "t.txt", 106, null, null)
        // Each encode lacks just one input, recipients or parts, and each must fail with
        // `CompositionFailed`.
        assertTrue((PduComposer().encode(request(emptyList(), listOf(part))) as EncodeFailure).reason is CompositionFailed)
        assertTrue((PduComposer().encode(request(listOf("+1555"), emptyList())) as EncodeFailure).reason is CompositionFailed)
    }
}
