package app.codec

/**
 * Escape sequences indexed by character code: a `\u` escape with four hex digits for
 * 0x00..0x1F, and the short forms for the quote, the backslash and the common control characters.
 */
internal val escapes: Array<String?> = arrayOfNulls<String>(0x5D).also { escapes ->
    for (i in 0..0x1F) {
        val s = buildString(6) {
            append('\\').append('u')
            append(hexDigit(i shr 12))
            append(hexDigit(i shr 8))
            append(hexDigit(i shr 4))
            append(hexDigit(i))
        }

        escapes[i] = s
    }
    escapes['"'.code] = "\\\""
    escapes['\\'.code] = "\\\\"
    escapes['\t'.code] = "\\t"
    escapes['\b'.code] = "\\b"
    escapes['\n'.code] = "\\n"
    escapes['\r'.code] = "\\r"
    escapes[0x0C] = "\\f"
}

/** Escape flags: 0 = raw, 1 = `\u` with four hex digits, else the byte to emit after `\`. */
internal val escapeFlags: ByteArray = ByteArray(0x5D).also { flags ->
    for (i in 0..0x1F) {
        flags[i] = 1
    }
    flags['"'.code] = '"'.code.toByte()
    flags['\\'.code] = '\\'.code.toByte()
    flags['\t'.code] = 't'.code.toByte()
    flags['\b'.code] = 'b'.code.toByte()
    flags['\n'.code] = 'n'.code.toByte()
    flags['\r'.code] = 'r'.code.toByte()
    flags[0x0C] = 'f'.code.toByte()
}

/**
 * Append [value] surrounded with `"` and escaping (`\b`, `\t`, `\n`, `\f`, `\r`, `\"`, `\\`,
 * a `\u` escape for other control chars). Any non-ASCII is emitted as-is.
 */
internal fun appendQuoted(value: String, out: StringBuilder) {
    out.append('"')
    val n = value.length
    var start = 0
    var i = 0
    while (i < n) {
        val c = value[i]
        val code = c.code
        // The bound check keeps the index in range; every code from 0x5D up, including all
        // non-ASCII, is copied unchanged.
        if (code < escapes.size && escapes[code] != null) {
            out.append(value, start, i).append(escapes[code])

            start = i + 1
        }

        i++
    }
    // start stays 0 only when nothing was escaped, so the string is appended in one call.
    if (start != 0) {
        out.append(value, start, n)
    } else {
        out.append(value)
    }
    out.append('"')
}

internal fun hexDigit(v: Int): Char {
    val n = v and 0x0F
    // Lowercase digits, e.g. 11 gives 'b'.
    return if (n < 10) '0' + n else 'a' + (n - 10)
}
