package app.text

/** The value of one hex digit of either case (SQLite's hex() writes upper case); null for any other character. */
fun Char.hexValue(): Int? = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    in 'A'..'F' -> this - 'A' + 10
    else -> null
}
