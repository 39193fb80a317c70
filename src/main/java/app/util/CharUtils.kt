package app.util

/** Hex digit values for the lowercase hex text of tokens, keys and digests. */
object CharUtils {
    /** '0'..'9' give 0..9 and 'a'..'f' give 10..15; any other character throws. */
    fun hexValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        else -> throw IllegalArgumentException("Invalid hex digit")
    }
}

fun Char.hexValue(): Int = CharUtils.hexValue(this)
