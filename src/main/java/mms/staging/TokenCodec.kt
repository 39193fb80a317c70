package mms.staging

import java.security.SecureRandom

/** Writes new operation tokens: 16 bytes from [SecureRandom] as 32 lowercase hex digits ([OperationToken.isValid]). */
internal object TokenCodec {
    fun encode(random: SecureRandom): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return buildString(32) {
            for (byte in bytes) {
                append(HexSupport.HexDigits[(byte.toInt() shr 4) and 0xf])
                append(HexSupport.HexDigits[byte.toInt() and 0xf])
            }
        }
    }
}
