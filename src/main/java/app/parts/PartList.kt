package app.parts

import app.mms4.MmsPart
import java.nio.charset.StandardCharsets
import java.util.Vector

/**
 * Chosen by [kind]. Kind 5 is the body of a multipart MMS PDU: its parts in order, indexed by
 * Content-ID, Content-Location, name and file name.
 */
class PartList(@JvmField val kind: Int) {
    @JvmField val parts: Any? = Vector<MmsPart>()
    private val partsByKey = HashMap<String, MmsPart>()

    fun indexPart(part: MmsPart) {
        for (key in arrayOf(part.contentId, part.headers[0x8E], part.headers[0x97], part.headers[0x98])) {
            if (key is ByteArray) partsByKey[String(key, StandardCharsets.ISO_8859_1)] = part
        }
    }
}
