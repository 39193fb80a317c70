package app.config

/**
 * The options an avatar is drawn with, as given: "seed" (the text every pick is derived from),
 * "size" (the width and height in pixels), and per component or colour name its "<name>Variant",
 * "<name>Probability" and "<name>Color" choices.
 */
class OptionValues(val values: Map<String, Any>) {
    val seed: String get() = values["seed"]?.toString() ?: ""
    val size: Int? get() = (values["size"] as? Number)?.toInt()

    operator fun get(key: String): Any? = values[key]

    /** A value given as one item or as a list, as a list; empty when it is unset. */
    fun list(key: String): List<Any> = when (val value = values[key]) {
        null -> emptyList()
        is List<*> -> value.filterNotNull()
        is Array<*> -> value.filterNotNull()
        else -> listOf(value)
    }
}
