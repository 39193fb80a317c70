package app.util

/** The value of a lowercase hex digit. */
fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    else -> throw IllegalArgumentException("Not a lowercase hex digit")
}

/** Character helpers shared by the app. */
object CharUtils {
    @JvmStatic
    fun hexValue(c: Char): Int = c.hexValue()
}
